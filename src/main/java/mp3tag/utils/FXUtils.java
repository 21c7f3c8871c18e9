package mp3tag.utils;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Small helpers for JavaFX controls
 */
public class FXUtils {

    /**
     * The given button of the dialog loses the default-button look
     */
    public static void addNormalStyleToButton(Dialog<?> dialog, ButtonType buttonType) {
        Button button = (Button) dialog.getDialogPane().lookupButton(buttonType);
        button.setDefaultButton(false);
    }
}
