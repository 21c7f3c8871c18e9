/*
 * A TextField that shows its entries list as a menu popup under the field. Any change to entries
 * rebuilds the popup, so callers supply suggestions by changing that list. Picking one sets the
 * text, moves the caret to the end and calls the option-chosen function with it.
 */
package mp3tag.customElements;

import java.util.List;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

/**
 * A text field that shows suggestions in a popup under it
 */
public class AutoCompleteTextField extends TextField {
    private final ObservableList<String> entries = FXCollections.observableArrayList();
    private final ContextMenu entriesPopup = new ContextMenu();
    private Function<String, Void> optionChoosenFunction;
    private String chosenOption;

    public AutoCompleteTextField() {
        entries.addListener((ListChangeListener<String>) change -> showEntries(entries));
        // Hides on any focus change, gained or lost; the next change to entries shows it again
        // while the field is focused.
        focusedProperty().addListener((observable, oldValue, newValue) -> entriesPopup.hide());
    }

    /**
     * @return the suggestions; to be changed on the FX thread
     */
    public ObservableList<String> getEntries() {
        return entries;
    }

    /**
     * @param optionChoosenFunction called with a suggestion after the user chose it
     */
    public void setOptionChoosenFunction(Function<String, Void> optionChoosenFunction) {
        this.optionChoosenFunction = optionChoosenFunction;
    }

    private void showEntries(List<String> suggestions) {
        entriesPopup.getItems().clear();
        // After a choice the text equals chosenOption, so an entries update that follows does not
        // reopen the popup until the text differs.
        if (suggestions.isEmpty() || !isFocused() || getText().equals(chosenOption)) {
            entriesPopup.hide();
            return;
        }
        for (String suggestion : suggestions) {
            MenuItem item = new MenuItem(suggestion);
            item.setOnAction(event -> {
                chosenOption = suggestion;
                setText(suggestion);
                positionCaret(suggestion.length());
                if (optionChoosenFunction != null) {
                    optionChoosenFunction.apply(suggestion);
                }
            });
            entriesPopup.getItems().add(item);
        }
        // show is called only when the popup is hidden, so an open popup keeps its place while its
        // items change.
        if (!entriesPopup.isShowing()) {
            entriesPopup.show(this, Side.BOTTOM, 0, 0);
        }
    }
}
