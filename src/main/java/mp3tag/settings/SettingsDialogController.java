/*
 * Backs the settings dialog, which moves stored properties into form controls and back again.
 * FXMLLoader runs initialize first, which takes the PropertyFileHandler singleton, fills the
 * controls and attaches focus-loss validation for the replacement character and volume fields. The
 * opener must then call setDialogStage and setSaveFormatTextField, because saveSettings and
 * closeDialog use the stage and the main window's format combo box. saveSettings writes every
 * control back as a string property, hands the proxy fields to ProxyHandler, copies the chosen
 * format into the main combo box, pushes settings online when synchronisation is on and closes the
 * stage.
 */
package mp3tag.settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.Main;
import mp3tag.dialogHandler.SongFileDialogHandler;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;
import mp3tag.songDownloader.YoutubeDownloader;
import mp3tag.user.UserController;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsDialogController {
    private static final Logger logger = LogManager.getLogger(SettingsDialogController.class);
    @FXML
    public Tab userSettingsTab;
    /**
     * Set in initialize and used by every handler afterwards, so no method here works before
     * FXMLLoader has run initialize.
     */
    private IPropertyHandler propertyHandler;
    @FXML
    private TextField volumeValue, settingsDefaultFolder, settingReplacementCharacter, httpProxy, httpProxyPort, httpsProxy, httpsProxyPort, proxyUser, proxyPassword;
    @FXML
    private ComboBox<String> settingsSaveFormat, settingsSaveFormatAlbum;
    @FXML
    private TextFlow settingsSaveFormatLabel;
    @FXML
    private TextArea settingsFilteredWords;
    /**
     * FXMLLoader replaces each of these with the control whose fx:id matches; a field without a
     * match keeps its standalone instance, which is never displayed.
     */
    @FXML
    private CheckBox showAllAlbumCover = new CheckBox(), hideNotifications = new CheckBox(), setVolume = new CheckBox(), sendErrorDataToServer = new CheckBox(), includeSubfolders = new CheckBox(), synchronizeSettings = new CheckBox(), automaticallyLogin = new CheckBox(), expressMode = new CheckBox(), playWithInternalMediaPlayer = new CheckBox();
    @FXML
    private Slider donateSlider;
    @FXML
    private Button settingsDefaultFolderButton;
    @FXML
    private Label donateAmount;
    /**
     * Closed by saveSettings and closeDialog, so setDialogStage must be called before either
     * button can be pressed.
     */
    private Stage dialogStage;
    /**
     * The main window's combo box, handed in by setSaveFormatTextField; it stays null until then,
     * and saveSettings writes the chosen format into it.
     */
    private ComboBox<String> saveFormat;

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        this.saveFormat = saveFormat;
        // Relies on propertyHandler, so this must run after initialize. The main combo box shows
        // Controller.SAVE_FORMAT_TMP when that is set, otherwise the stored SaveFormat.
        settingsSaveFormat.setValue(propertyHandler.getProperty("SaveFormat"));
        if (Controller.SAVE_FORMAT_TMP == null) {
            saveFormat.setValue(settingsSaveFormat.getValue());
        } else {
            saveFormat.setValue(Controller.SAVE_FORMAT_TMP);
        }
        settingsSaveFormat.getItems().addAll(IController.SAVE_FORMATES);

        // An unset SaveFormatAlbum shows "$artist - $song".
        settingsSaveFormatAlbum.setValue(propertyHandler.getProperty("SaveFormatAlbum", "$artist - $song"));
        settingsSaveFormatAlbum.getItems().addAll(IController.SAVE_FORMATES);

        // Lists every placeholder key from both Converter maps in one comma-separated label,
        // wrapped at 350 px, as help beside the format fields.
        Label values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        values.setMaxWidth(350);
        values.setWrapText(true);

        settingsSaveFormatLabel.getChildren().add(values);
    }

    public void saveSettings(ActionEvent actionEvent) {
        if (propertyHandler.getProperty("synchronizeSettings") == null && synchronizeSettings.isSelected()) {
            propertyHandler.loadSyncedProperties();
        }
        if (this.settingsDefaultFolder.getText() != null) {
            propertyHandler.setProperty("DefaultFolder", this.settingsDefaultFolder.getText());
        }

        propertyHandler.setProperty("includeSubfolders", "" + this.includeSubfolders.isSelected());

        propertyHandler.setProperty("expressModusActivated", Boolean.toString(expressMode.isSelected()));
        propertyHandler.setProperty("sendErrorData", "" + this.sendErrorDataToServer.isSelected());
        String replaceCharacterField = this.settingReplacementCharacter.getText();
        if (replaceCharacterField != null && replaceCharacterField.length() != 0) {
            // The character is kept only if cleaning it as a filename leaves it unchanged;
            // otherwise the old stored value stays, with no message beyond the red field from the
            // focus listener.
            if (TemporaryFileHandler.cleanFilenameString(replaceCharacterField).equals(replaceCharacterField)) {
                propertyHandler.setProperty("filenameReplacementCharacter", replaceCharacterField);
            }
        }
        propertyHandler.setProperty("ShowAllAlbumCover", "" + this.showAllAlbumCover.isSelected());
        // Turns the comma-separated text back into the stored "||" form, e.g. "(HQ), Lyrics"
        // becomes "(HQ)||Lyrics"; initialize does the reverse.
        propertyHandler.setProperty("FilteredWords", this.settingsFilteredWords.getText().replace(", ", "||"));

        propertyHandler.setProperty("SetVolume", "" + this.setVolume.isSelected());
        // A volume outside 89..105, or an empty field, keeps the old stored "Volume", while the
        // SetVolume flag above is still saved.
        if (NumberUtils.toInt(this.volumeValue.getText()) >= 89 && NumberUtils.toInt(volumeValue.getText()) <= 105) { //Only save a value between 89 and 105
            propertyHandler.setProperty("Volume", volumeValue.getText());
        }

        propertyHandler.setProperty("SaveFormat", settingsSaveFormat.getValue());
        propertyHandler.setProperty("SaveFormatAlbum", settingsSaveFormatAlbum.getValue());

        // Overrides any temporary format shown in the main window with the newly saved one.
        saveFormat.setValue(settingsSaveFormat.getValue());

        ProxyHandler.setProxySetting(new ProxySettings(proxyUser.getText(), proxyPassword.getText(), httpProxy.getText(), httpProxyPort.getText(), httpsProxy.getText(), httpsProxyPort.getText()));

        propertyHandler.setProperty("synchronizeSettings", String.valueOf(synchronizeSettings.isSelected()));
        propertyHandler.setProperty("automaticallyLogin", String.valueOf(automaticallyLogin.isSelected()));
        propertyHandler.setProperty("playWithInternalMediaPlayer", String.valueOf(playWithInternalMediaPlayer.isSelected()));
        propertyHandler.setProperty("hideNotifications", String.valueOf(hideNotifications.isSelected()));

        // Reads back the flag just written at 133, so the online save sends values that already
        // include every change above.
        if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
            propertyHandler.saveSettingsOnline();
        }

        // Runs only after all writes; an exception in any earlier step leaves the dialog open.
        dialogStage.close();
    }

    public void closeDialog(ActionEvent actionEvent) {
        this.dialogStage.close();
    }

    public void openSaveFormatHelp(ActionEvent actionEvent) {
        SongFileDialogHandler.createSaveFormatHelpDialog();
    }

    public void deleteYoutubeDLCache(ActionEvent actionEvent) {
        // Uses the folder text currently in the field, which may be unsaved, rather than the
        // stored DefaultFolder.
        YoutubeDownloader youtubeDownloader = new YoutubeDownloader(propertyHandler, this.settingsDefaultFolder.getText());
        try {
            youtubeDownloader.cleanCache();
            StaticAlertHandler.createAlert(Alert.AlertType.CONFIRMATION, Controller.resourceBundle.getString("deleteYoutubeDLCache.success.title"), Controller.resourceBundle.getString("deleteYoutubeDLCache.success.content"));
        } catch (Exception e) {
            logger.error("Error when trying to delete youtubeDL cache", e);
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("deleteYoutubeDLCache.error.title"), Controller.resourceBundle.getString("deleteYoutubeDLCache.error.content"));
        }
    }

    @FXML
    private void initialize() {
        propertyHandler = PropertyFileHandler.getInstance();

        this.includeSubfolders.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("includeSubfolders", "false")));

        this.expressMode.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("expressModusActivated", "false")));

        this.settingsDefaultFolder.setText(propertyHandler.getProperty("DefaultFolder"));
        // Opens the chooser at the folder in the field, or at user.home when the field is empty. A
        // start path that does not exist is not passed on, so the chooser opens at its own
        // default. Cancelling returns null and leaves the field unchanged.
        this.settingsDefaultFolderButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            Path startDirectory;
            if (StringUtils.isNotEmpty(this.settingsDefaultFolder.getText())) {
                startDirectory = Paths.get(this.settingsDefaultFolder.getText());
            } else {
                startDirectory = Paths.get(System.getProperty("user.home"));
            }

            if (Files.exists(startDirectory)) {
                directoryChooser.setInitialDirectory(startDirectory.toFile());
            }

            File dir = directoryChooser.showDialog(Main.getStage());
            if (dir != null) {
                this.settingsDefaultFolder.setText(dir.getAbsolutePath());
            }
        });
        // Without logged-in user data the user settings tab is disabled, and a tooltip explains
        // why; it shows at once and hides 500 ms after the pointer leaves.
        if (!UserController.getInstance().getUserData().isPresent()) {
            userSettingsTab.setDisable(true);
            Tooltip tooltip = new Tooltip(Controller.resourceBundle.getString("userSettings.disable.tooltip"));
            tooltip.setShowDelay(Duration.ZERO);
            tooltip.setHideDelay(new Duration(500));
            userSettingsTab.setTooltip(tooltip);
        } else {
            userSettingsTab.setDisable(false);
        }

        this.sendErrorDataToServer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData", "true")));

        this.settingReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter", "_"));
        // Checks the field when it loses focus, using the same test as saveSettings. An empty
        // field or text that filename cleaning would change turns the background red and sets a
        // matching error tooltip.
        this.settingReplacementCharacter.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String replaceCharacterField = this.settingReplacementCharacter.getText();
                if (replaceCharacterField != null && replaceCharacterField.length() != 0) {
                    if (TemporaryFileHandler.cleanFilenameString(replaceCharacterField).equals(replaceCharacterField)) {
                        this.settingReplacementCharacter.setStyle("-fx-background-color: white;");
                    } else {
                        this.settingReplacementCharacter.setStyle("-fx-background-color: rgba(255,0,0,0.35);");
                        this.settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.invalidCharacter")));
                    }
                } else {
                    this.settingReplacementCharacter.setStyle("-fx-background-color: rgba(255,0,0,0.35);");
                    this.settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.empty")));
                }
            }
        });

        // Stored words are split on the literal "||" and shown comma-separated; the default list
        // is used when FilteredWords is unset.
        this.settingsFilteredWords.setText(String.join(", ", Arrays.asList(propertyHandler.getProperty("FilteredWords", "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|"))));
        // An unset ShowAllAlbumCover parses as false.
        this.showAllAlbumCover.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("ShowAllAlbumCover")));
        // Volume controls work only on Windows. Elsewhere both stay disabled and setVolume stays
        // unticked, so saving writes SetVolume "false" and the empty volume field leaves Volume
        // unchanged.
        if (OSValidator.isWindows()) {
            this.setVolume.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("SetVolume")));
            setVolume.setOnAction(event -> volumeValue.setDisable(!setVolume.isSelected()));
            this.volumeValue.setText(propertyHandler.getProperty("Volume"));
            this.numberFormatter(this.volumeValue);
            this.volumeValue.setDisable(!this.setVolume.isSelected());
            this.volumeValue.focusedProperty().addListener((observable, oldValue, newValue) -> {
                // On leaving the field, a value outside 89..105, or an empty field, is replaced by
                // the stored "Volume".
                if (!newValue && (NumberUtils.toInt(volumeValue.getText()) < 89 || NumberUtils.toInt(volumeValue.getText()) > 105)) {
                    this.volumeValue.setText(propertyHandler.getProperty("Volume"));
                }
            });
        } else {
            setVolume.setDisable(true);
            volumeValue.setDisable(true);
        }

        // The slider starts at 15 each time the dialog opens, and the label follows every change.
        this.donateSlider.setValue(15);
        setDonateLabel();
        this.donateSlider.valueProperty().addListener((observable, oldValue, newValue) -> setDonateLabel());

        // Fills all six proxy fields from the property file; saveSettings writes them back through
        // ProxyHandler as one ProxySettings object.
        ProxySettings proxySettings = ProxyHandler.getProxySettingsFromPropertyFile();
        this.proxyUser.setText(proxySettings.getProxyUser());
        this.proxyPassword.setText(proxySettings.getProxyPassword());
        this.httpProxy.setText(proxySettings.getHttpProxy());
        this.httpProxyPort.setText(proxySettings.getHttpPort());
        this.httpsProxy.setText(proxySettings.getHttpsProxy());
        this.httpsProxyPort.setText(proxySettings.getHttpsPort());

        synchronizeSettings.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings")));

        automaticallyLogin.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("automaticallyLogin")));

        playWithInternalMediaPlayer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("playWithInternalMediaPlayer", "true")));

        hideNotifications.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("hideNotifications", "false")));
    }

    private void setDonateLabel() {
        // The cast drops the fraction, e.g. a slider value of 15.7 shows as 15 followed by ",-"
        // and the currency text.
        this.donateAmount.textProperty().setValue(Controller.resourceBundle.getString("donate.sliderText") + ": " + (int) donateSlider.getValue() + ",- " + Controller.resourceBundle.getString("donate.currency"));
    }

    private void numberFormatter(TextField tx) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            // Deletions have empty change text, which matches, so they always pass. An insertion
            // or paste with any non-digit, such as "9a", is rejected as a whole.
            if (text.matches("[0-9]*")) {
                return change;
            }
            return null;
        };
        tx.setTextFormatter(new TextFormatter(filter));
    }

    @FXML
    private void handleDonateButton() {
        logger.info("Donate button was clicked - goto paypal");
        // The amount is added to the link as an integer, truncated as in the label, so the amount
        // sent matches the one shown.
        Controller.openExternalWebsite("https://www.paypal.me/ExampleAccount/" + (int) this.donateSlider.getValue());
    }
}
