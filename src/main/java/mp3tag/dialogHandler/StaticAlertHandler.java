/*
 * Builds alerts that are owned by the main stage and modal to it, then either shows them at once
 * or hands them back. The button variants replace the alert type's default buttons with the given
 * ones. After the alert closes, they run the action whose button was pressed, matched by identity;
 * any other result, such as Cancel, runs nothing.
 */
package mp3tag.dialogHandler;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import mp3tag.Main;

/**
 * Shows alerts that are modal over the main window
 */
public class StaticAlertHandler {

    public static void createAlert(Alert.AlertType type, String title, String content) {
        // The title doubles as the header text.
        buildAlert(type, title, title, content).showAndWait();
    }

    /**
     * Shows the given buttons (null ones are left out), plus a cancel button when asked, and runs
     * the pressed button's runnable before it returns
     */
    public static void createAlertWithButtons(Alert.AlertType type, String title, String content, ButtonType firstButton, Runnable firstAction, ButtonType secondButton, Runnable secondAction, boolean withCancelButton) {
        Alert alert = buildAlert(type, title, title, content);
        showWithButtons(alert, firstButton, firstAction, secondButton, secondAction, withCancelButton);
    }

    /**
     * Like {@link #createAlertWithButtons}, with the items as a list in the content
     */
    public static void createAlertWithButtonsAndList(Alert.AlertType type, String title, String header, String[] items, ButtonType firstButton, Runnable firstAction, ButtonType secondButton, Runnable secondAction, boolean withCancelButton) {
        // The content text stays null because the list fills the content area.
        Alert alert = buildAlert(type, title, header, null);
        ListView<String> list = new ListView<>();
        list.getItems().addAll(items);
        list.setPrefSize(450, 200);
        alert.getDialogPane().setContent(list);
        showWithButtons(alert, firstButton, firstAction, secondButton, secondAction, withCancelButton);
    }

    /**
     * @return the alert, not shown yet, with a check box whose state goes to the consumer
     */
    public static Alert createAlertWithOptOut(Alert.AlertType type, String title, String header, String content, String optOutMessage, Consumer<Boolean> optOutAction, ButtonType... buttonTypes) {
        Alert alert = buildAlert(type, title, header, null);
        // setAll drops the type's default buttons; when no buttonTypes are given, the alert has
        // none.
        alert.getButtonTypes().setAll(buttonTypes);
        CheckBox optOut = new CheckBox(optOutMessage);
        // The consumer gets each toggle as it happens, not the state at close, and is never called
        // if the box is left untouched.
        optOut.selectedProperty().addListener((observable, oldValue, newValue) -> optOutAction.accept(newValue));
        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        alert.getDialogPane().setContent(new VBox(15, contentLabel, optOut));
        return alert;
    }

    private static Alert buildAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        // initOwner and initModality must run before the alert is shown; before Main.start the
        // owner is null.
        alert.initOwner(Main.getStage());
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        return alert;
    }

    private static void showWithButtons(Alert alert, ButtonType firstButton, Runnable firstAction, ButtonType secondButton, Runnable secondAction, boolean withCancelButton) {
        // Cleared first, so only the given buttons and the optional Cancel show.
        alert.getButtonTypes().clear();
        if (firstButton != null) {
            alert.getButtonTypes().add(firstButton);
        }
        if (secondButton != null) {
            alert.getButtonTypes().add(secondButton);
        }
        if (withCancelButton) {
            alert.getButtonTypes().add(ButtonType.CANCEL);
        }
        Optional<ButtonType> pressed = alert.showAndWait();
        // When both buttons are the same ButtonType, only firstAction runs; each button given must
        // come with its action, since the pressed one's action is run directly.
        if (pressed.isPresent() && pressed.get() == firstButton) {
            firstAction.run();
        } else if (pressed.isPresent() && pressed.get() == secondButton) {
            secondAction.run();
        }
    }
}
