/*
 * Builds a modal help dialog with a grid that lists each key of the two Converter parameter maps,
 * with a "$" prefix, next to its value.
 */
package mp3tag.dialogHandler;

import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import mp3tag.Controller;
import mp3tag.utils.Converter;

/**
 * Dialogs about the names of song files
 */
public class SongFileDialogHandler {

    /**
     * Explains the save format with every placeholder it may hold
     */
    public static void createSaveFormatHelpDialog() {
        Dialog<Void> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("saveFormatHelp.title"), Controller.resourceBundle.getString("saveFormatHelp.header"), false);
        GridPane placeholders = new GridPane();
        placeholders.setHgap(20);
        placeholders.setVgap(5);
        // row keeps counting across both maps: with three entries in the first map, the second map
        // starts at row 3. Order within a map follows its iteration order.
        int row = 0;
        for (Map<String, String> parameters : List.of(Converter.velocityParameter, Converter.velocityParameterID3V2)) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                placeholders.addRow(row++, new Label("$" + parameter.getKey()), new Label(parameter.getValue()));
            }
        }
        dialog.getDialogPane().setContent(placeholders);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        dialog.showAndWait();
    }
}
