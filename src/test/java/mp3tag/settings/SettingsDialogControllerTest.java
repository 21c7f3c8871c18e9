/*
 * Checks the settings dialog's save action. SettingsDialog.fxml is loaded on the FX thread, its
 * fields are filled by their fx:id through the loader's namespace, and saveSettings is called. The
 * assertions read the stored settings and the combo box handed over as the main window's format
 * field. With synchronizeSettings on, they also read the body the program posts to /user/settings
 * on the test server.
 */
package mp3tag.settings;

import static mp3tag.FxTestSupport.awaitPost;
import static mp3tag.FxTestSupport.posts;
import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.FxTestSupport;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettingsDialogControllerTest {
    /**
     * Handed to the controller as the main window's format box, so the tests can see the format
     * that saving pushes to it.
     */
    private final ComboBox<String> mainWindowFormat = new ComboBox<>();

    @BeforeAll
    static void startProgram() throws Exception {
        FxTestSupport.start();
    }

    /**
     * Loads the settings view as the main window does, lets the edit fill its fields, and saves
     */
    @SuppressWarnings("unchecked")
    private void saveInDialog(String replacementCharacter, String volume) throws Exception {
        FxTestSupport.onFx(() -> {
            // Loading with the program's resource bundle lets the FXML's text keys resolve as they
            // do in the running program.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/SettingsDialog.fxml"), Controller.resourceBundle);
            loader.load();
            SettingsDialogController controller = loader.getController();
            controller.setDialogStage(new Stage());
            controller.setSaveFormatTextField(mainWindowFormat);
            // The namespace maps each fx:id in the FXML to its control. This reaches the fields
            // without access to the controller's private members.
            Map<String, Object> fields = loader.getNamespace();
            ((ComboBox<String>) fields.get("settingsSaveFormat")).setValue("$song - $artist");
            ((TextArea) fields.get("settingsFilteredWords")).setText("Lyrics, [HQ]");
            ((TextField) fields.get("settingReplacementCharacter")).setText(replacementCharacter);
            ((TextField) fields.get("volumeValue")).setText(volume);
            // A null event is passed to the handler. saveInDialog returns only after saving has
            // run on the FX thread.
            controller.saveSettings(null);
            return null;
        });
    }

    @Test
    void saveStoresTheFieldsAndPushesTheFormatToTheMainWindow() throws Exception {
        // Synchronising is off, so no upload happens; the last assertion shows that saving leaves
        // this key unchanged.
        settings().setProperty("synchronizeSettings", "false");

        saveInDialog("-", "89");

        assertEquals("$song - $artist", settings().getProperty("SaveFormat"));
        assertEquals("$song - $artist", mainWindowFormat.getValue());
        // The text Lyrics, [HQ] is stored as Lyrics||[HQ]: the comma-separated words are trimmed
        // and joined with ||.
        assertEquals("Lyrics||[HQ]", settings().getProperty("FilteredWords"));
        assertEquals("-", settings().getProperty("filenameReplacementCharacter"));
        assertEquals("false", settings().getProperty("synchronizeSettings"));
    }

    @Test
    void aReplacementCharacterNotAllowedInFileNamesOrAnEmptyOneIsNotStored() throws Exception {
        settings().setProperty("filenameReplacementCharacter", "_");

        // A ? is not allowed in file names, so the stored _ stays. An empty field is then checked
        // the same way.
        saveInDialog("?", "89");
        assertEquals("_", settings().getProperty("filenameReplacementCharacter"));
        saveInDialog("", "89");
        assertEquals("_", settings().getProperty("filenameReplacementCharacter"));
    }

    @Test
    void anEmptyVolumeKeepsTheStoredOneAndTheOtherFieldsAreSaved() throws Exception {
        settings().setProperty("Volume", "95");
        settings().setProperty("FilteredWords", "Lyrics");

        // With an empty volume field, the stored 95 is kept, while FilteredWords changes from
        // Lyrics. That shows the rest of the save still runs.
        saveInDialog("_", "");

        assertEquals("95", settings().getProperty("Volume"));
        assertEquals("Lyrics||[HQ]", settings().getProperty("FilteredWords"));
    }

    @Test
    void saveWithSynchronizedSettingsUploadsThem() throws Exception {
        settings().setProperty("synchronizeSettings", "true");
        // Counting the posts first lets awaitPost ignore uploads from earlier tests.
        int postsBefore = posts().size();

        saveInDialog("_", "89");

        JSONObject upload = awaitPost("/user/settings", postsBefore);
        assertNotNull(upload);
        // The id 0 matches UserData.EmptyUser, because UserController never returns a signed-in
        // user.
        assertEquals(0, upload.getInt("user_id"));
        assertEquals("$song - $artist", upload.getJSONObject("settings").getString("SaveFormat"));
        // Switched off again so that later saves do not upload.
        settings().setProperty("synchronizeSettings", "false");
    }
}
