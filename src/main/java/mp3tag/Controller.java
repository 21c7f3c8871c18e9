/*
 * Backs the main window: it fills the save-format box from the stored settings and keeps an
 * unsaved choice in SAVE_FORMAT_TMP, opens the settings dialog modally over the main stage, and
 * runs song downloads. A download first checks the downloader and its files on the FX thread and
 * asks for the songs in a dialog. It then runs a Task on its own thread that downloads each song
 * in turn, while the progress bar follows the downloader's progress. resourceBundle must be set,
 * as Main.start does, before the FXML is loaded and before any handler runs.
 */
package mp3tag;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.stage.Modality;
import javafx.stage.Stage;

import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.SettingsDialogController;
import mp3tag.songDownloader.DownloadUrls;
import mp3tag.songDownloader.SongDownloaderObject;
import mp3tag.songDownloader.YoutubeDownloader;
import mp3tag.utils.exception.FileCreationException;
import mp3tag.versionhandler.VersionHandler;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller of the main window
 */
public class Controller implements IController {
    private static final Logger logger = LogManager.getLogger(Controller.class);
    public static ResourceBundle resourceBundle;
    /**
     * The format picked in the main window's box and not yet saved in the settings; null until then
     */
    public static String SAVE_FORMAT_TMP;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    @FXML
    private ComboBox<String> saveFormatBox;
    @FXML
    private ProgressBar downloadProgress;
    @FXML
    private ListView<String> downloadedFiles;

    /**
     * Opens the page in the system browser
     */
    public static void openExternalWebsite(String url) {
        // Main.getInstance() is set only in Main.start, so this works only after the application
        // has started.
        Main.getInstance().getHostServices().showDocument(url);
    }

    public void openDonateUrl() {
        openExternalWebsite("https://www.paypal.me/ExampleAccount");
    }

    @FXML
    private void initialize() {
        // setValue runs before the listener is added, so the stored format shown at start leaves
        // SAVE_FORMAT_TMP null.
        saveFormatBox.getItems().addAll(SAVE_FORMATES);
        saveFormatBox.setValue(propertyHandler.getProperty("SaveFormat"));
        // Example: with "$artist - $song" stored, picking "$track - $song" sets SAVE_FORMAT_TMP to
        // it, and picking "$artist - $song" again resets it to null.
        saveFormatBox.valueProperty().addListener((observable, oldValue, newValue) ->
                SAVE_FORMAT_TMP = Objects.equals(newValue, propertyHandler.getProperty("SaveFormat")) ? null : newValue);
    }

    @FXML
    private void openSettings() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/SettingsDialog.fxml"), resourceBundle);
        Stage dialogStage = new Stage();
        dialogStage.setScene(new Scene(loader.load()));
        dialogStage.setTitle(resourceBundle.getString("settings.title"));
        dialogStage.initOwner(Main.getStage());
        dialogStage.initModality(Modality.WINDOW_MODAL);
        // getController returns the controller only after load() has built it from the FXML.
        SettingsDialogController settingsDialogController = loader.getController();
        settingsDialogController.setDialogStage(dialogStage);
        settingsDialogController.setSaveFormatTextField(saveFormatBox);
        // Blocks until the dialog closes; WINDOW_MODAL keeps the main window from taking input
        // meanwhile.
        dialogStage.showAndWait();
    }

    @FXML
    private void downloadSongs() {
        String folder = propertyHandler.getProperty("DefaultFolder");
        // An empty or unset DefaultFolder falls back to the absolute path of the working
        // directory.
        YoutubeDownloader youtubeDownloader = new YoutubeDownloader(propertyHandler, StringUtils.isEmpty(folder) ? Paths.get("").toAbsolutePath().toString() : folder);
        DownloadUrls downloadUrls = youtubeDownloader.checkIsDownloaderAllowed();
        try {
            // The default downloader is chosen among the files that exist, so it is chosen again
            // after the missing-files dialog added them.
            if (downloadUrls == null || !youtubeDownloader.checkDependencies(downloadUrls) || youtubeDownloader.checkIsDownloaderAllowed() == null) {
                return;
            }
        } catch (FileCreationException e) {
            logger.error("Cannot check the downloader's files", e);
            return;
        }
        // An empty Optional and an empty list both end here, before the progress bar is touched.
        Optional<List<SongDownloaderObject>> songs = youtubeDownloader.openDownloadDialog();
        if (songs.isEmpty() || songs.get().isEmpty()) {
            return;
        }

        Task<List<String>> download = new Task<>() {
            @Override
            protected List<String> call() throws Exception {
                // Runs on the worker thread; an exception here or from any song fails the whole
                // task, and the files of songs already done are not returned.
                youtubeDownloader.isNewVersionOfYouTubeDlAvailable();
                List<String> files = new ArrayList<>();
                // Songs download one after another, and their files are added in song order.
                for (SongDownloaderObject song : songs.get()) {
                    files.addAll(youtubeDownloader.startDownload(song).getFiles());
                }
                return files;
            }
        };
        // The downloader sets its progress on the download thread
        youtubeDownloader.progressProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> downloadProgress.setProgress(newValue.doubleValue())));
        // setOnSucceeded and setOnFailed handlers run on the FX thread, so they can change the
        // controls directly.
        download.setOnSucceeded(event -> {
            downloadProgress.setProgress(1);
            downloadedFiles.getItems().setAll(download.getValue());
        });
        download.setOnFailed(event -> {
            logger.error("Song download failed", download.getException());
            downloadProgress.setProgress(0);
            StaticAlertHandler.createAlert(Alert.AlertType.ERROR, resourceBundle.getString("download.error.title"), resourceBundle.getString("download.error.content") + " " + download.getException().getMessage());
        });
        // Reset before the thread starts, so a bar left at 1 by an earlier run doesn't show.
        downloadProgress.setProgress(0);
        // A plain thread started from the FX thread is not a daemon, so a running download keeps
        // the JVM alive after the window closes.
        new Thread(download).start();
    }

    @FXML
    private void checkForUpdates() {
        new VersionHandler("5.1.0", true);
    }

    @FXML
    private void donate() {
        openDonateUrl();
    }
}
