/*
 * Supplies table cells that show the row's Hyperlink as their graphic instead of as text.
 */
package mp3tag.items;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell factory for table columns whose cells show their {@link Hyperlink}
 */
public class FXHyperlinkCell<S> implements Callback<TableColumn<S, Hyperlink>, TableCell<S, Hyperlink>> {

    @Override
    public TableCell<S, Hyperlink> call(TableColumn<S, Hyperlink> column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(Hyperlink item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells clear the graphic, so a reused cell doesn't keep showing an earlier
                // row's link.
                setGraphic(empty ? null : item);
            }
        };
    }
}
