package mp3tag.customElements.controlsfx;

import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import mp3tag.Main;

/**
 * A half-transparent rectangle over the main window while a modal dialog is up
 */
public class BlockingRectangle {
    private static BlockingRectangle instance;
    private final Rectangle rectangle = new Rectangle();

    private BlockingRectangle() {
        rectangle.setFill(Color.rgb(0, 0, 0, 0.4));
    }

    public static synchronized BlockingRectangle getInstance() {
        if (instance == null) {
            instance = new BlockingRectangle();
        }
        return instance;
    }

    /**
     * Lays the rectangle over the main window's root, a StackPane, or takes it away
     */
    public void showBlockingRectangle(boolean show) {
        StackPane root = (StackPane) Main.getStage().getScene().getRoot();
        root.getChildren().remove(rectangle);
        if (show) {
            rectangle.widthProperty().bind(root.widthProperty());
            rectangle.heightProperty().bind(root.heightProperty());
            root.getChildren().add(rectangle);
        }
    }
}
