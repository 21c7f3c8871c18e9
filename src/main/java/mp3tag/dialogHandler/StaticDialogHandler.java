/*
 * Creates a dialog, not yet shown, that is owned by the main stage and modal to it; callers add
 * the content and button types, then show it.
 */
package mp3tag.dialogHandler;

import javafx.scene.control.Dialog;
import javafx.stage.Modality;

import mp3tag.Main;

/**
 * Builds dialogs that are modal over the main window
 */
public class StaticDialogHandler {

    /**
     * Call only after Main.start, so the owner is the main window.
     */
    public static <T> Dialog<T> buildDialog(String title, String header, boolean resizable) {
        Dialog<T> dialog = new Dialog<>();
        dialog.initOwner(Main.getStage());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(title);
        dialog.setHeaderText(header);
        dialog.setResizable(resizable);
        return dialog;
    }
}
