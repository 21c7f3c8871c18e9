/*
 * Runs an external audio downloader executable (youtube-dl.exe or yt-dlp.exe) for links that match
 * fixed URL patterns, and reports progress and the resulting file paths. checkIsDownloaderAllowed
 * asks a REST service whether downloading is permitted and which executable to prefer, and stores
 * that choice in the shared youtubeDlFile. checkDependencies makes sure ffmpeg, ffprobe and one
 * downloader exist in the program's files directory, opening a dialog that watches the directory
 * until they appear. openDownloadDialog collects songs and saves their settings, and startDownload
 * hands each valid link to downloadVideo. downloadVideo builds the command line, parses stdout for
 * progress in progressWrapper and for output paths, and checks stderr for errors.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.JsonRequestHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.customElements.controlsfx.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;
import mp3tag.utils.FileUtils;
import mp3tag.utils.OSValidator;
import mp3tag.utils.exception.FileCreationException;
import mp3tag.utils.exception.YoutubeDLException;
import mp3tag.versionhandler.Version;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YoutubeDownloader implements SongDownloader {
    private final static String YOUTUBE_URL_REGEX = "^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|v\\/)?)([\\w\\-]+)(\\S+)?$";
    /**
     * Unlike the YouTube pattern, this pattern and the Vimeo one need an explicit http or https
     * scheme.
     */
    private final static String SOUNDCLOUD_URL_REGEX = "^https?:\\/\\/(soundcloud\\.com|snd\\.sc)\\/(.*)$";
    private final static String VIMEO_URL_REGEX = "^https?:\\/\\/(vimeo\\.com)\\/(.*)$";
    private final static String YOUTUBE_AVAILABLE_URL = "https://rest.tagservice.example/api/v1/songdownload/available";
    private final static String YOUTUBE_INFORMATION_URL = "https://rest.tagservice.example/api/v1/songdownload/information";
    /**
     * Holds a fraction from 0 to 1 parsed from the downloader's "[download]" lines, or -2 when
     * such a line has no decimal percentage; only downloadVideo writes it, so it keeps the last
     * value until the next such line.
     */
    private final ReadOnlyDoubleWrapper progressWrapper = new ReadOnlyDoubleWrapper();
    private final IPropertyHandler propertyFileHandler;
    private final Logger LOGGER = LogManager.getLogger(YoutubeDownloader.class);

    /**
     * Used as the directory in the --output template of each download, and read again every time
     * downloadVideo runs.
     */
    private String currentDirectoryPath;
    /**
     * Stays null when the constructor cannot create the files directory; checkIsDownloaderAllowed
     * turns that into the service-unavailable alert, while the other methods expect it to be set.
     */
    private YoutubeDLFile youtubeDlFile;

    /**
     * One-shot flag, so the --update run happens at most once for each instance.
     */
    private boolean checkForNewVersionOfYouTubeDl = true;

    /**
     * The file lookup runs once here; a failure is only logged, and youtubeDlFile is then left
     * null.
     */
    public YoutubeDownloader(IPropertyHandler propertyFileHandler, String currentDirectoryPath) {
        this.propertyFileHandler = propertyFileHandler;
        this.currentDirectoryPath = currentDirectoryPath;
        try {
            setYoutubeDlFile();
        } catch (FileCreationException | IOException e) {
            LOGGER.error("Cannot copy youtube-dl from ressources", e);
        }
    }

    /**
     * Determine the video source of the given link
     *
     * @param youtubeLink video link
     * @return source
     */
    public static VideoSource getVideoSource(String youtubeLink) {
        if (youtubeLink.matches(YOUTUBE_URL_REGEX)) {
            if (youtubeLink.contains("list="))
                return VideoSource.YOUTUBE_PLAYLIST;
            else
                return VideoSource.YOUTUBE;
        } else if (youtubeLink.matches(SOUNDCLOUD_URL_REGEX)) {
            return VideoSource.SOUNDCLOUD;
        } else if (youtubeLink.matches(VIMEO_URL_REGEX)) {
            return VideoSource.VIMEO;
        }
        // Anything matching none of the three patterns gives NONE, which startDownload rejects.
        return VideoSource.NONE;
    }

    /**
     * Reads the same value that listeners of progressProperty observe.
     */
    public double getProgress() {
        return progressProperty().get();
    }

    @Override
    public ReadOnlyDoubleProperty progressProperty() {
        return progressWrapper;
    }

    /**
     * Open the song download dialog and store the chosen settings
     */
    @Override
    public Optional<List<SongDownloaderObject>> openDownloadDialog() {
        LOGGER.info(() -> "Open download dialog");
        // The information alert comes first; if the user cancels it, the settings dialog is never
        // shown and the result is empty.
        boolean goToDownloader = showAlertForNewDownloaderInformations();
        if (goToDownloader) {
            // Path.endsWith compares whole trailing name elements, so this is true only when the
            // default executable's file name is exactly youtube-dl.exe.
            boolean showYtdlpInfo = youtubeDlFile.getDefaultDownload().endsWith("youtube-dl.exe");
            SongDownloaderDialog songDownloaderDialog = new SongDownloaderDialog(showYtdlpInfo);
            // The blocking rectangle is shown only while the modal dialog is open and is hidden
            // again right after it returns.
            BlockingRectangle.getInstance().showBlockingRectangle(true);
            var chosenSongs = songDownloaderDialog.createSongDownloadDialog();
            BlockingRectangle.getInstance().showBlockingRectangle(false);
            chosenSongs.ifPresent(obj -> {
                // Only the first chosen song's quality and tag-search flag are saved as the
                // defaults for the next dialog.
                if (obj.size() > 0) {
                    LOGGER.info(() -> "Download song for song " + obj.get(0).getDownloadLink());
                    propertyFileHandler.setProperty("songDownloaderQuality", obj.get(0).getAudioQuality().toString());
                    propertyFileHandler.setProperty("songDownloaderStartTagSearch", obj.get(0).isTagSearch() + "");
                    PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();
                    // Settings are pushed online only when the synchronizeSettings property parses
                    // as true; any other value or an absent key means false.
                    if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
                        propertyHandler.saveSettingsOnline();
                    }
                }
            });
            return chosenSongs;
        } else {
            return Optional.empty();
        }
    }

    /**
     * Check if downloader is allowed with the current version
     *
     * @return download urls of the dependencies or null if downloader is not allowed
     */
    public DownloadUrls checkIsDownloaderAllowed() {
        // Returns null in three cases: the service marks the downloader unavailable for a blocked
        // version at or above 5.1.0, the request fails, or youtubeDlFile is missing. Otherwise it
        // returns the dependency links.
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        JSONObject jsonObject;

        try {
            jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_AVAILABLE_URL);
            // When available is false but the blocked version compares below 5.1.0 (for example
            // "5.0.0"), execution falls through and downloading stays allowed.
            if (jsonObject.getBoolean("available") == false) {
                //check if the app version is affected by the blocked version
                if (new Version(jsonObject.getString("blockedVersion")).compareTo(new Version("5.1.0")) >= 0) {
                    LOGGER.warn("Youtube-Downloader is not available " + jsonObject);

                    //Show alert - Downloader not available
                    String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                    // The message text comes from the response key "message_" followed by the
                    // language code, such as message_en when Language is unset.
                    StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "", jsonObject.getString("message_" + currentLanguage));
                    return null;
                }
            }

            if (youtubeDlFile == null)
                throw new FileCreationException("Cannot read youtube downloader from directory");
            // The preferred executable named by the service becomes the default used by update,
            // download and the dialog hint.
            youtubeDlFile.setDefaultDownloader(jsonObject.getString("preferedDownloader"));

        } catch (IOException | FileCreationException e) {
            IPropertyHandler.logger.error("Cannot read youtube available url", e);
            StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("youtubeDownloader.serviceUnavailable.title"), Controller.resourceBundle.getString("youtubeDownloader.serviceUnavailable.text"));
            return null;
        }


        // optString yields an empty string for absent keys, so a missing link turns into an empty
        // hyperlink rather than an exception.
        return new DownloadUrls(jsonObject.optString("ffmpegUrl"), jsonObject.optString("youtubedlUrl"), jsonObject.optString("youtubedlpUrl"));
    }

    /**
     * @param songDownloaderObject the song to download
     * @return song information of downloaded video
     */
    @Override
    public DownloadedSongInformation startDownload(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        // Only the URL patterns are checked here; the link is not contacted before the downloader
        // process starts.
        if (getVideoSource(songDownloaderObject.getDownloadLink()) != VideoSource.NONE) {
            LOGGER.info(() -> "Download song " + songDownloaderObject.getDownloadLink());
            return new DownloadedSongInformation(songDownloaderObject.getVideoInformation(), downloadVideo(songDownloaderObject));
        } else {
            LOGGER.info(() -> "Not a valid link " + songDownloaderObject.getDownloadLink());
            throw new YoutubeDLException("Not a valid link " + songDownloaderObject, songDownloaderObject.getDownloadLink());
        }
    }

    /**
     * Download new version of youtube-dl if available
     *
     * @throws IOException          cannot download youtube-dl
     * @throws InterruptedException cannot stop youtube-dl process
     */
    @Override
    public void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException {
        if (checkForNewVersionOfYouTubeDl) {
            LOGGER.info(() -> "Check for new version of youtube-dl");
            // The flag is cleared before the process starts, so a launch that throws is not
            // retried on later calls.
            checkForNewVersionOfYouTubeDl = false;

            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDlFile.getDefaultDownload().toAbsolutePath().toString());
            cmdvector.add("--update");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));
            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);

            Process youtubeDL = processBuilder.start();
            // With a timeout, waitFor returns after three minutes at most without stopping the
            // process; its output is then read and logged line by line until the stream closes.
            youtubeDL.waitFor(3, TimeUnit.MINUTES);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.info("youtube-dl update: " + line);
                }
            }
        }
    }

    /**
     * Clears the cache of each of the two executables that exists on disk; each call first goes
     * through checkDependencies.
     */
    public void cleanCache() throws FileCreationException, IOException, InterruptedException {
        if (Files.exists(youtubeDlFile.getYoutubeDlFile()))
            cleanCache(youtubeDlFile.getYoutubeDlFile());
        if (Files.exists(youtubeDlFile.getYoutubeDlpFile()))
            cleanCache(youtubeDlFile.getYoutubeDlpFile());
    }

    public void setCurrentDirectoryPath(String newDirectoryPath) {
        this.currentDirectoryPath = newDirectoryPath;
    }

    /**
     * Check if dependencies for downloading youtube video are available
     *
     * @return true or false youtubedl is available
     */
    public boolean checkDependencies(DownloadUrls downloadUrls) throws FileCreationException {
        LOGGER.info(() -> "Check for depended files are available");

        Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
        // If any of the three files is missing, the result depends on the dialog: true only when
        // it closes itself after all files appear, false on cancel or when the directory cannot be
        // watched.
        if (!FileUtils.ffmpegExist(directory).getValue() || !FileUtils.ffprobeExist(directory).getValue() || !youtubeDlFile.fileExist()) {
            LOGGER.info("Necessary file is missing - show alert");
            //Information alert
            BlockingRectangle.getInstance().showBlockingRectangle(true);
            var additionalFilesAdded = openAdditionalFilesAlert(directory, downloadUrls);
            BlockingRectangle.getInstance().showBlockingRectangle(false);
            return additionalFilesAdded.orElse(false);
        }

        return true;
    }

    /**
     * Open alert if ffmpeg/ffprobe/youtube-dl.exe files are missing
     *
     * @param directory    target directory of downloader
     * @param downloadUrls urls of missing files
     * @return Optional which represents whether all missing files were added
     */
    public Optional<Boolean> openAdditionalFilesAlert(Path directory, DownloadUrls downloadUrls) {
        // AtomicBoolean lets the dialog's callbacks set the result flag from inside lambdas; it
        // stays false unless every file shows up.
        AtomicBoolean allFilesAdded = new AtomicBoolean(false);
        Dialog additionalFilesDialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.title"), Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.content"), true);
        additionalFilesDialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The OK button is hidden, so the dialog ends only through Cancel or its own automatic
        // close.
        additionalFilesDialog.getDialogPane().lookupButton(ButtonType.OK).setVisible(false);

        VBox dialogContent = new VBox(10);
        FontAwesomeIcon timesCircle = FontAwesomeIcon.TIMES_CIRCLE;
        // Every row starts with a red cross icon as child 0 of its HBox; checkFilesInDirectory
        // replaces exactly that child, so the icon must stay first.
        String style = String.format("-fx-text-fill: %s;" +
                        "-fx-fill: %s;" +
                        "-fx-font-family: %s; " +
                        "-fx-font-size: %s;",
                "red", "red", timesCircle.getFontFamily(), "1.5em");

        HBox ffmpegFileHBox = new HBox(10, createGlyphsIcon(timesCircle, style), new Text("ffmpeg.exe"));
        ffmpegFileHBox.setAlignment(Pos.CENTER_LEFT);

        HBox ffprobeFileHBox = new HBox(10, createGlyphsIcon(timesCircle, style), new Text("ffprobe.exe"));
        ffprobeFileHBox.setAlignment(Pos.CENTER_LEFT);

        Hyperlink ffmpegHyperlink = new Hyperlink(downloadUrls.getFfmpegUrl());
        ffmpegHyperlink.setOnAction(event -> Controller.openExternalWebsite(downloadUrls.getFfmpegUrl()));

        TextFlow descriptionFFMpegDownload = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part1")),
                ffmpegHyperlink,
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.ffmpeg.instruction.part2"))
        );

        Separator separator = new Separator();
        descriptionFFMpegDownload.setPrefWidth(400);
        descriptionFFMpegDownload.setPadding(new Insets(0.0, 0.0, 5.0, 30.0));

        // One row covers both executables, because either one satisfies the check.
        HBox youtubeDlFileHBox = new HBox(10, createGlyphsIcon(timesCircle, style), new Text("youtube-dl.exe / yt-dlp.exe"));
        youtubeDlFileHBox.setAlignment(Pos.CENTER_LEFT);

        Hyperlink youtubeDlHyperlink = new Hyperlink("youtube-dl");
        Hyperlink youtubeDlpHyperlink = new Hyperlink("yt-dlp");
        youtubeDlHyperlink.setOnAction(event -> Controller.openExternalWebsite(downloadUrls.getYoutubeDlUrl()));
        youtubeDlpHyperlink.setOnAction(event -> Controller.openExternalWebsite(downloadUrls.getYoutubeDlpUrl()));
        TextFlow descriptionYoutubeDlDownload = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.youtubedl.instruction")),
                youtubeDlHyperlink, new Text(" / "), youtubeDlpHyperlink
        );
        descriptionYoutubeDlDownload.setPrefWidth(400);
        descriptionYoutubeDlDownload.setPadding(new Insets(0.0, 0.0, 5.0, 30.0));

        Hyperlink directoryHyperlink = new Hyperlink(directory.toString());
        // The directory link opens the folder through its file URI.
        directoryHyperlink.setOnAction(event -> Controller.openExternalWebsite(directory.toUri().toString()));
        TextFlow copyInstructions = new TextFlow(
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part1")),
                directoryHyperlink,
                new Text(Controller.resourceBundle.getString("youtubeDownloader.dialogAdditionalFiles.copy.instruction.part2"))
        );
        copyInstructions.setPrefWidth(400);
        copyInstructions.setPadding(new Insets(30.0, 0.0, 5.0, 0.0));


        dialogContent.getChildren().addAll(ffmpegFileHBox, ffprobeFileHBox, descriptionFFMpegDownload, separator, youtubeDlFileHBox, descriptionYoutubeDlDownload, copyInstructions);
        additionalFilesDialog.getDialogPane().setContent(dialogContent);

        // The first scan marks files that are already present; if listing fails it is only logged
        // and all rows keep their crosses.
        try (Stream<Path> files = Files.list(directory)) {
            checkFilesInDirectory(files.map(path -> path.getFileName().toString()).collect(Collectors.toList()), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);
        } catch (IOException e) {
            IPropertyHandler.logger.error("Cannot list files of directory " + directory, e);
        }

        FileSystem fs = directory.getFileSystem();
        try {
            // Each run of the task blocks on WatchService.take() until any create, modify or
            // delete event in the directory, then returns the current file names; the
            // try-with-resources closes the watch service before listing.
            Service<List<String>> youtubeDlCheckFilesService = new Service<>() {
                @Override
                protected Task<List<String>> createTask() {
                    return new Task<>() {
                        @Override
                        protected List<String> call() throws Exception {
                            try (WatchService watchService = fs.newWatchService()) {
                                directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

                                // wait until the directory changes
                                watchService.take();
                            }

                            try (Stream<Path> files = Files.list(directory)) {
                                return files.map(path -> path.getFileName().toString()).collect(Collectors.toList());
                            }
                        }
                    };
                }
            };

            youtubeDlCheckFilesService.start();
            // Each successful run refreshes the icons and then either starts a new watch or
            // schedules the close.
            youtubeDlCheckFilesService.setOnSucceeded(event -> {
                checkFilesInDirectory(youtubeDlCheckFilesService.getValue(), ffmpegFileHBox, ffprobeFileHBox, youtubeDlFileHBox);

                // All three conditions must hold: ffmpeg.exe present, ffprobe.exe present, and at
                // least one of the two downloader names. For example, a listing of ffmpeg.exe and
                // yt-dlp.exe is still missing ffprobe.exe, so the service restarts and waits for
                // the next change.
                boolean hasMissingFiles = !youtubeDlCheckFilesService.getValue().contains("ffmpeg.exe") || !youtubeDlCheckFilesService.getValue().contains("ffprobe.exe") ||
                        !CollectionUtils.containsAny(youtubeDlCheckFilesService.getValue(), Arrays.asList("youtube-dl.exe", "yt-dlp.exe"));
                if (hasMissingFiles) {
                    youtubeDlCheckFilesService.restart();
                } else {
                    // With every check green, the dialog stays open for five seconds; the flag is
                    // set before close so the result converter reports true.
                    PauseTransition delay = new PauseTransition(Duration.seconds(5));
                    delay.setOnFinished(finished -> {
                        allFilesAdded.set(true);
                        additionalFilesDialog.close();
                    });
                    delay.play();
                }
            });
            // The converter ignores which button was pressed and returns the flag, so Cancel gives
            // false and the automatic close gives true.
            additionalFilesDialog.setResultConverter(dialogButton -> allFilesAdded.get());
            // Closing the dialog stops watching the directory.
            additionalFilesDialog.setOnHidden(event -> youtubeDlCheckFilesService.cancel());
            // Blocks until the dialog closes; any exception while setting up the watch makes the
            // method return an empty Optional, which checkDependencies treats as false.
            return additionalFilesDialog.showAndWait();
        } catch (Exception e) {
            IPropertyHandler.logger.error("Cannot watch directory changes");
            return Optional.empty();
        }
    }

    /**
     * Runs only when checkDependencies reports all files present; otherwise that call opens the
     * missing-files dialog built from a DownloadUrls made with no arguments. The exit code is not
     * examined.
     */
    private void cleanCache(Path youtubeDownloader) throws FileCreationException, IOException, InterruptedException {
        if (checkDependencies(new DownloadUrls())) {
            Vector<String> cmdvector = new Vector<>();
            cmdvector.add(youtubeDownloader.toAbsolutePath().toString());
            cmdvector.add("--rm-cache-dir");

            String[] cmdarray = new String[cmdvector.size()];
            cmdvector.toArray(cmdarray);
            LOGGER.info(() -> "Start " + Arrays.toString(cmdarray));
            ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);

            Process youtubeCacheClean = processBuilder.start();
            youtubeCacheClean.waitFor(3, TimeUnit.MINUTES);

        }
    }

    /**
     * Both candidate executables live in the same files directory; YoutubeDLFile receives the two
     * paths and is later told which one to use by default.
     */
    private void setYoutubeDlFile() throws FileCreationException, IOException {
        Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
        Path youtubedl = Paths.get(directory.toAbsolutePath().toString(), "youtube-dl.exe");
        Path youtubedlp = Paths.get(directory.toAbsolutePath().toString(), "yt-dlp.exe");

        youtubeDlFile = new YoutubeDLFile(youtubedl, youtubedlp);
    }


    /**
     * Show alert with youtube downloader information from rest-api
     *
     * @return true or false if youtube downloader can be opened
     */
    private boolean showAlertForNewDownloaderInformations() {
        // Returns false only when the user dismisses the information alert; a missing notice, an
        // already seen notice or a failed request all return true.
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();
        try {
            JSONObject informationJsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_INFORMATION_URL);
            if (!informationJsonObject.getBoolean("hasInformation")) {
                return true;
            }

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime addedTimeFromServer = LocalDateTime.parse(informationJsonObject.getString("addedTime"), formatter);

            // The alert is skipped when the stored last-seen time equals or follows the server's
            // added time, so a notice appears again only after the server publishes a newer added
            // time.
            LocalDateTime informationLastSeenFromProperties = LocalDateTime.parse(propertyFileHandler.getProperty("songDownloaderInformationLastSeen", IPropertyHandler.DEFAULT_DATE), formatter);
            if (!informationLastSeenFromProperties.isBefore(addedTimeFromServer)) {
                return true;
            }

            //Information alert
            BlockingRectangle.getInstance().showBlockingRectangle(true);
            String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
            AtomicBoolean showInformationMessageAgain = new AtomicBoolean(false);
            // The message comes from "information_" plus the language code, and the opt-out
            // checkbox reports its state through showInformationMessageAgain::set.
            Alert alert = StaticAlertHandler.createAlertWithOptOut(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("youtubeDownloader.alert.information.title"), null, informationJsonObject.getString("information_" + currentLanguage), Controller.resourceBundle.getString("youtubeDownloader.alert.information.optOutMessage"), showInformationMessageAgain::set, new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.next"), ButtonBar.ButtonData.YES), new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.alert.information.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
            // ButtonData.YES counts as a default button and CANCEL_CLOSE does not, so only the
            // "next" button passes this filter.
            if (alert.showAndWait().filter(t -> t.getButtonData().isDefaultButton()).isPresent()) {
                BlockingRectangle.getInstance().showBlockingRectangle(false);
                // When the opt-out box is ticked, the current time is stored as last seen, which
                // hides this notice from then on; both branches still let the downloader open.
                if (showInformationMessageAgain.get()) {
                    propertyFileHandler.setProperty("songDownloaderInformationLastSeen", LocalDateTime.now().format(formatter));
                    return true;
                } else {
                    return true;
                }
            } else {
                BlockingRectangle.getInstance().showBlockingRectangle(false);
                return false;
            }

        } catch (IOException e) {
            IPropertyHandler.logger.error("Cannot read youtube information url", e);
        }
        return true;
    }

    /**
     * Only turns crosses into green checks and never back, so a file deleted after being seen
     * keeps its check in the dialog.
     */
    private void checkFilesInDirectory(List<String> directoryFiles, HBox ffmpeg, HBox ffprobe, HBox youtubeDl) {
        FontAwesomeIcon checkCircleIcon = FontAwesomeIcon.CHECK_CIRCLE;
        String style = String.format("-fx-text-fill: %s;" +
                        "-fx-fill: %s;" +
                        "-fx-font-family: %s; " +
                        "-fx-font-size: %s;",
                "darkgreen", "darkgreen", checkCircleIcon.getFontFamily(), "1.5em");
        if (directoryFiles.contains("ffmpeg.exe")) {
            ffmpeg.getChildren().set(0, createGlyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains("ffprobe.exe")) {
            ffprobe.getChildren().set(0, createGlyphsIcon(checkCircleIcon, style));
        }
        if (directoryFiles.contains("youtube-dl.exe") || directoryFiles.contains("yt-dlp.exe")) {
            youtubeDl.getChildren().set(0, createGlyphsIcon(checkCircleIcon, style));
        }
    }

    /**
     * Builds a fresh Text node on each call, because a JavaFX node can have only one parent and
     * each row needs its own icon.
     */
    private Node createGlyphsIcon(FontAwesomeIcon fontAwesomeIcon, String style) {
        Text icon = GlyphsDude.createIcon(fontAwesomeIcon);
        icon.setStyle(style);
        return icon;
    }

    /**
     * Returns the destination paths announced on stdout; a playlist can yield several entries and
     * a failed download none.
     */
    private List<String> downloadVideo(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException {
        LOGGER.info(() -> "Start video download of " + songDownloaderObject.getDownloadLink());

        Vector<String> cmdvector = new Vector<>();
        cmdvector.add(youtubeDlFile.getDefaultDownload().toAbsolutePath().toString());
        cmdvector.add("--extract-audio");
        cmdvector.add("--no-call-home");

        // With no playlist options only the single linked video is fetched; otherwise each
        // non-empty option adds its flag, for example a start of "3" with an empty end gives just
        // --playlist-start 3.
        if (songDownloaderObject.getPlaylistOptions() == null)
            cmdvector.add("--no-playlist");
        else {
            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getStartVideo())) {
                cmdvector.add("--playlist-start");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getStartVideo());
            }

            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getEndVideo())) {
                cmdvector.add("--playlist-end");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getEndVideo());
            }

            if (StringUtils.isNotEmpty(songDownloaderObject.getPlaylistOptions().getVideoRange())) {
                cmdvector.add("--playlist-items");
                cmdvector.add(songDownloaderObject.getPlaylistOptions().getVideoRange());
            }
        }

        cmdvector.add("--audio-format");
        cmdvector.add("mp3");

        cmdvector.add("--ignore-errors");
        cmdvector.add("--ignore-config");
        // --windows-filenames is passed only when running on Windows with yt-dlp.exe as the
        // default executable.
        if (OSValidator.isWindows() && youtubeDlFile.getDefaultDownload().endsWith("yt-dlp.exe"))
            cmdvector.add("--windows-filenames");

        // The proxy argument is built as URL, colon, port from two separate properties, for
        // example host and 8080 giving "host:8080".
        if (propertyFileHandler.getProperty("httpsProxyUrl") != null && StringUtils.isNotEmpty(propertyFileHandler.getProperty("httpsProxyUrl"))) {
            cmdvector.add("--proxy");
            cmdvector.add(propertyFileHandler.getProperty("httpsProxyUrl") + ":" + propertyFileHandler.getProperty("httpsProxyPort"));
        }

        cmdvector.add("--audio-quality");
        cmdvector.add(songDownloaderObject.getAudioQuality().toString());

        cmdvector.add("--output");
        // The %(title)s and %(ext)s placeholders are filled in by the downloader, so files are
        // named after the video title inside currentDirectoryPath.
        cmdvector.add(currentDirectoryPath + FileSystems.getDefault().getSeparator() + "%(title)s.%(ext)s");

        cmdvector.add(songDownloaderObject.getDownloadLink());

        String[] cmdarray = new String[cmdvector.size()];
        cmdvector.toArray(cmdarray);

        LOGGER.info(() -> "Start download with youtube.dl " + Arrays.toString(cmdarray));

        ProcessBuilder processBuilder = new ProcessBuilder(cmdarray);
        Process youtubeDL = processBuilder.start();
        // Stdout is decoded as ISO-8859-1 while stderr uses UTF-8, so the collected paths are
        // built from the ISO-8859-1 decoding.
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(youtubeDL.getInputStream(), StandardCharsets.ISO_8859_1));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(youtubeDL.getErrorStream(), StandardCharsets.UTF_8));
        // Stderr is read on its own thread while stdout is read below, so a full error pipe cannot
        // stop the downloader.
        CompletableFuture<List<String>> errorLines = CompletableFuture.supplyAsync(() -> stdError.lines().collect(Collectors.toList()));

        List<String> filePath = new ArrayList<>();
        String s;
        while ((s = stdInput.readLine()) != null) {
            LOGGER.info(youtubeDlFile.getDefaultDownload().getFileName() + ": " + s);

            if (s.startsWith("[download]")) {
                // Worked example: "[download]  45.3% of 3.2MiB" captures "45.3" and sets 0.453;
                // "[download] 100% of 3MiB" has no decimal point, does not match, and sets -2.
                Pattern pattern = Pattern.compile("\\[download\\](\\s)*(\\d*\\.\\d*).*");
                Matcher m = pattern.matcher(s);
                if (m.find()) {
                    progressWrapper.set(Double.parseDouble(m.group(2)) / 100);
                } else {
                    progressWrapper.set(-2);
                }
            }

            // Three line formats announce output files; for the skipping form the trailing "
            // exists, skipping" is removed, so an already converted file is still reported.
            if (s.startsWith("[ffmpeg] Destination: ")) {
                filePath.add(s.replace("[ffmpeg] Destination: ", ""));
            }
            if (s.startsWith("[ExtractAudio] Destination:")) {
                filePath.add(s.replace("[ExtractAudio] Destination: ", ""));
            }
            if (s.startsWith("[ffmpeg] Post-process file ")) {
                filePath.add(s.replace("[ffmpeg] Post-process file ", "").replace(" exists, skipping", ""));
            }
        }
        // Stderr lines are checked only after stdout reaches end of stream. Any stderr line other
        // than the two private-video messages and warnings aborts with YoutubeDLException, and the
        // paths collected above are then not returned.
        for (String errorLine : errorLines.join()) {
            // These two exact messages, compared ignoring case, only log a warning for a private
            // video, and processing of the remaining stderr lines continues.
            if (errorLine.equalsIgnoreCase("ERROR: Private video") || errorLine.equalsIgnoreCase("Sign in if you've been granted access to this video")) {
                IPropertyHandler.logger.warn("Cannot download private video " + songDownloaderObject.getDownloadLink());
            } else if (errorLine.startsWith("WARNING:")) {
                LOGGER.warn(youtubeDlFile.getDefaultDownload().getFileName() + ": " + errorLine);
            } else {
                YoutubeDLException youtubeDLException = new YoutubeDLException("Error when try to download " + songDownloaderObject.getDownloadLink());
                LOGGER.error("Error youtube downloader " + errorLine, youtubeDLException);
                throw youtubeDLException;
            }
        }

        // Runs only after both streams have ended and no error was thrown; exitValue throws
        // IllegalThreadStateException if the process is still running after five minutes.
        youtubeDL.waitFor(5, TimeUnit.MINUTES);
        IPropertyHandler.logger.info(() -> "Youtube-DL exit with code " + youtubeDL.exitValue());

        //DO not log song-download for developers
        if (!propertyFileHandler.isDeveloper()) {
            //send download log to server
            Task<Void> songDownloadLogTask = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    logVideoDownload(songDownloaderObject);
                    return null;
                }
            };
            songDownloadLogTask.setOnFailed(event -> IPropertyHandler.logger.error("Error sending song download logs", songDownloadLogTask.getException()));
            new Thread(songDownloadLogTask).start();
        }

        return filePath;
    }

    /**
     * Posts the link, title, source and length as JSON, adding userid only when user data is
     * present.
     */
    private void logVideoDownload(SongDownloaderObject video) throws Exception {
        JSONObject params = new JSONObject();
        Optional<UserData> userData = UserController.getInstance().getUserData();
        userData.ifPresent(data -> params.put("userid", data.getId()));

        params.put("video", video.getDownloadLink());
        params.put("title", video.getVideoInformation().getTitle());
        params.put("source", video.getVideoInformation().getVideoSource().toString());
        params.put("length", video.getVideoInformation().getLength());

        PostHandler postHandler = new PostHandler("https://rest.tagservice.example/api/v1/songdownload/log");
        postHandler.sendJSONPost(params);
    }
}
