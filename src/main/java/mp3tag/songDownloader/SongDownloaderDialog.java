/*
 * Builds and shows a modal JavaFX dialog for choosing songs to download, either one video or
 * playlist looked up from the URL field, or an accumulated download list. Every edit of the URL
 * field starts two background threads: one looks up video information and fills the video
 * information tab, and one fetches autocomplete suggestions. Pressing Enter on text that is not a
 * URL, or picking a suggestion, runs a video search whose results are drawn as a three-column grid
 * with add, remove and download buttons. The observable download list is shared by the grid
 * buttons, the table and its delete cells, and a change listener keeps the tab counts and grid
 * buttons current. The result converter turns the pressed button into a list of download requests,
 * and showAndWait blocks until the dialog closes.
 */
package mp3tag.songDownloader;

import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.customElements.AutoCompleteTextField;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.FXHyperlinkCell;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;
import mp3tag.utils.FileUtils;
import mp3tag.utils.exception.FileCreationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class for drawing a Song Downloader Dialog
 */
class SongDownloaderDialog {

    /**
     * Prefix joined with a search result's video id to form its URL; that joined string is also
     * what download list entries are matched against.
     */
    public static final String YOUTUBE_VIDEO_URL = "https://youtube.com/watch?v=";
    private static final Logger LOGGER = LogManager.getLogger(SongDownloaderDialog.class);
    private static final int DIALOG_PREF_WIDTH = 550;
    /**
     * Fallback string used when the property is missing; it goes through the same parseInt as a
     * stored value.
     */
    private static final String DEFAULT_QUALITY = "0";
    /**
     * Read once in the constructor and used to preselect the quality choice box each time the
     * dialog is built.
     */
    private final int defaultQuality;
    private final boolean startTagSearchAfterDownload;
    /**
     * Shown in the list tab while the download list is empty; handleDownloadListTab swaps it with
     * the table.
     */
    private final Label downloadListHintText;
    /**
     * Shared by the information lookup, the autocomplete fetch and the video search, which call it
     * from worker threads, and by the add buttons and download file loading, which call it on the
     * JavaFX thread.
     */
    private YoutubeSearchController youtubeSearchController = new YoutubeSearchController();
    /**
     * Backs the download list table directly, so adding or removing here updates the table;
     * createSongDownloadDialog attaches a listener that refreshes the tab and the search grid.
     */
    private ObservableList<VideoInformation> downloadList = FXCollections.observableArrayList();
    private AutoCompleteTextField downloadUrlTextField;
    private ScrollPane searchResultsScrollPane;
    private GridPane searchResultsGridPane;
    private ProgressBar searchingSongInProgress;
    private Label searchDescriptionLabel;
    /**
     * Stays null until the first video search succeeds; the download list listener checks for null
     * before redrawing the grid from it.
     */
    private List<SongSearchObject> searchResults;
    private TableView<VideoInformation> downloadListTable;
    /**
     * Kept as a field because handleDownloadListTab enables it and writes the list size into its
     * text.
     */
    private Button downloadListButton;
    private Tab videoOptions;
    private Tab searchSong;
    private Tab downloadListTab;
    /**
     * Starts as an empty TextFlow, so the layout always has a node to add; it is replaced only
     * when the note is requested and the directory exists or can be created.
     */
    private TextFlow youtubeDlpInfoText;

    public SongDownloaderDialog(boolean showYoutubeDlpInformation) {
        youtubeDlpInfoText = new TextFlow();

        PropertyFileHandler propertyFileHandler = PropertyFileHandler.getInstance();
        // A stored value that is not an integer makes parseInt throw NumberFormatException out of
        // the constructor.
        defaultQuality = Integer.parseInt(propertyFileHandler.getProperty("songDownloaderQuality", DEFAULT_QUALITY));
        // parseBoolean yields true only for "true" in any letter case; any other value, including
        // the default, yields false.
        startTagSearchAfterDownload = Boolean.parseBoolean(propertyFileHandler.getProperty("songDownloaderStartTagSearch", "false"));

        downloadUrlTextField = new AutoCompleteTextField();
        downloadUrlTextField.setPromptText(Controller.resourceBundle.getString("youtubeDownloader.dialog.textField"));
        downloadUrlTextField.setFont(new Font(18));

        searchResultsScrollPane = new ScrollPane();
        searchResultsScrollPane.setMaxHeight(200);
        searchResultsScrollPane.setFitToWidth(true);

        searchResultsGridPane = new GridPane();
        searchResultsGridPane.setHgap(10);
        searchResultsGridPane.setVgap(10);

        searchingSongInProgress = new ProgressBar();
        // Shown while a video search runs and hidden again when it succeeds.
        searchingSongInProgress.setVisible(false);
        searchingSongInProgress.setPrefWidth(DIALOG_PREF_WIDTH);
        searchingSongInProgress.getStyleClass().add("progress-bar--small");

        if (showYoutubeDlpInformation) {
            Label label = new Label(Controller.resourceBundle.getString("youtubeDownloader.dialog.ytdlp.note"));
            label.setFont(new Font(10));
            label.setPadding(new Insets(0, 0, 0, 0));

            try {
                // If the directory cannot be created, the error is logged and the empty TextFlow
                // stays, so the dialog opens without the note and link.
                Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
                Hyperlink directoryHyperlink = new Hyperlink(Controller.resourceBundle.getString("youtubeDownloader.dialog.ytdlp.link"));
                directoryHyperlink.setFont(new Font(10));
                // The directory path is turned into a file URI and handed to openExternalWebsite.
                directoryHyperlink.setOnAction(event -> Controller.openExternalWebsite(directory.toUri().toString()));
                youtubeDlpInfoText = new TextFlow(label, directoryHyperlink);
            } catch (FileCreationException e) {
                IPropertyHandler.logger.error("Cannot create Directory", e);
            }
        }

        searchDescriptionLabel = new Label(Controller.resourceBundle.getString("youtubeDownloader.tabs.search.results.label"));
        // Stays hidden until a search returns at least one result.
        searchDescriptionLabel.setVisible(false);
        searchDescriptionLabel.setPadding(new Insets(0, 0, 0, 0));
        searchDescriptionLabel.setFont(new Font(10));

        downloadListHintText = new Label(Controller.resourceBundle.getString("youtubeDownloader.tabs.list.hint"));
        downloadListHintText.setStyle("-fx-font-size: 16");
        downloadListHintText.setMaxWidth(DIALOG_PREF_WIDTH);
        downloadListHintText.setWrapText(true);
    }

    /**
     * This methods formats a certain time into minutes and seconds
     *
     * @param time The time
     * @return The formated time
     */
    public static String formatTime(long time) {
        // Whole seconds minus the seconds in whole minutes leaves the remainder; e.g. 125000 ms
        // gives 125 - 120 = 5, and the format yields "2:05". Minutes are not rolled into hours:
        // 3723000 ms gives "62:03".
        long seconds = (TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(time), seconds);
    }

    /**
     * Creates the song downloader dialog
     *
     * @return The chosen songs to download, if any
     */
    public Optional<List<SongDownloaderObject>> createSongDownloadDialog() {

        // The dialog's result type is a list so both the single download and the list download
        // return through the same converter.
        final @NotNull Dialog<List<SongDownloaderObject>> dialog = StaticDialogHandler.buildDialog(Controller.resourceBundle.getString("youtubeDownloader.dialog.title"), Controller.resourceBundle.getString("youtubeDownloader.dialog.content"), true);
        LOGGER.info("Open Song Downloader Dialog");
        dialog.setWidth(DIALOG_PREF_WIDTH);

        ButtonType downloadNowButton = new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton"));
        ButtonType downloadListButtonType = new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton"));
        // The button types must be in the pane before lookupButton below, which finds buttons only
        // for types the pane holds.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, downloadNowButton, downloadListButtonType);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        final Button downloadVideoButton = (Button) dialog.getDialogPane().lookupButton(downloadNowButton);
        downloadListButton = (Button) dialog.getDialogPane().lookupButton(downloadListButtonType);
        // Stays disabled until handleDownloadListTab sees a non-empty list.
        downloadListButton.setDisable(true);
        // Enabled only once a lookup returned information; see the URL field's text listener.
        downloadVideoButton.setDisable(true);
        downloadVideoButton.setPrefWidth(200);
        downloadListButton.setPrefWidth(100);

        //Create URL text field
        VBox downloadSongVBox = new VBox(1);
        downloadSongVBox.setPrefWidth(DIALOG_PREF_WIDTH);
        downloadSongVBox.setPadding(new Insets(0, 10, 15, 10));
        Label downloadUrlLabel = new Label(Controller.resourceBundle.getString("youtubeDownloader.dialog.textField"));
        VBox songOptionsVBox = new VBox(10);
        songOptionsVBox.setPadding(new Insets(10, 10, 10, 10));

        VBox songInformationVBox = new VBox(5);
        songInformationVBox.setPadding(new Insets(5, 5, 5, 5));
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(songInformationVBox);
        scrollPane.setMaxHeight(150);
        scrollPane.setPrefHeight(150);

        HBox audioQualityBox = new HBox(20);
        audioQualityBox.setAlignment(Pos.CENTER_RIGHT);
        // Quality levels 0 to 9; the selected value is copied into every download request built by
        // the result converter.
        ChoiceBox<Integer> audioQuality = new ChoiceBox<>(FXCollections.observableArrayList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        audioQuality.setValue(defaultQuality);
        audioQualityBox.getChildren().addAll(new Label(Controller.resourceBundle.getString("youtubeDownloader.dialog.textFieldQuality")), audioQuality);

        HBox startSongSearchBox = new HBox(20);
        startSongSearchBox.setAlignment(Pos.CENTER_RIGHT);
        CheckBox startTagSearchCheckbox = new CheckBox(Controller.resourceBundle.getString("youtubeDownloader.dialog.checkboxSongSearch"));
        startTagSearchCheckbox.setSelected(startTagSearchAfterDownload);

        HBox audioQualityHBox = new HBox(1, audioQualityBox);
        audioQualityHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        audioQualityHBox.setAlignment(Pos.CENTER_LEFT);

        HBox startTagSearchCheckboxHBox = new HBox(1, startTagSearchCheckbox);
        startTagSearchCheckboxHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        startTagSearchCheckboxHBox.setAlignment(Pos.CENTER_RIGHT);

        HBox songOptionsHBox = new HBox(5, audioQualityHBox, startTagSearchCheckboxHBox);
        songOptionsHBox.setPrefWidth(DIALOG_PREF_WIDTH);
        songOptionsHBox.setAlignment(Pos.CENTER);

        // Passing false leaves out the translate offset used for grid buttons; the button stays
        // hidden until a lookup returns information.
        Button addURLToDownloadlistButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), false, Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
        addURLToDownloadlistButton.setVisible(false);

        HBox downloadUrlHBox = new HBox(20, downloadUrlTextField, addURLToDownloadlistButton);
        downloadUrlHBox.setPrefWidth(DIALOG_PREF_WIDTH + 50);
        downloadUrlHBox.setAlignment(Pos.CENTER_LEFT);
        downloadUrlTextField.setPrefWidth(DIALOG_PREF_WIDTH + 50);

        // youtubeDlpInfoText is either the empty TextFlow or the note with its link, depending on
        // the constructor.
        downloadSongVBox.getChildren().addAll(downloadUrlLabel, downloadUrlHBox, searchingSongInProgress, youtubeDlpInfoText);

        //(Video Song Informationen wie Länge, Interpret...)
        songOptionsVBox.getChildren().addAll(songOptionsHBox);
        downloadSongVBox.setAlignment(Pos.CENTER_LEFT);

        VBox searchSongVBox = new VBox(1);
        searchSongVBox.setPadding(new Insets(10, 10, 10, 10));
        searchSongVBox.getChildren().addAll(searchDescriptionLabel, searchResultsScrollPane);
        searchSongVBox.setPrefHeight(200);

        VBox downloadListVBox = new VBox(1);
        downloadListVBox.setPadding(new Insets(10, 0, 10, 0));

        // The table views downloadList itself, so list changes from any button appear without
        // copying.
        downloadListTable = new TableView<>(downloadList);
        TableColumn<VideoInformation, String> sourceColumn = new TableColumn<>("Source");
        // PropertyValueFactory resolves each name on VideoInformation by reflection, through a
        // matching property method or getter, e.g. "videoSource" through getVideoSource.
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("videoSource"));
        TableColumn<VideoInformation, String> authorColumn = new TableColumn<>("Author");
        authorColumn.setCellValueFactory(new PropertyValueFactory<>("author"));
        TableColumn<VideoInformation, String> titleColumn = new TableColumn<>("Title");
        titleColumn.setCellValueFactory(new PropertyValueFactory<>("title"));
        TableColumn<VideoInformation, String> lengthColumn = new TableColumn<>("Länge");
        lengthColumn.setCellValueFactory(new PropertyValueFactory<>("lengthMinutes"));
        TableColumn<VideoInformation, Hyperlink> urlColumn = new TableColumn<>("URL");
        urlColumn.setCellValueFactory(new PropertyValueFactory<>("urlHyperlink"));
        urlColumn.setCellFactory(new FXHyperlinkCell<>());
        sourceColumn.setPrefWidth(80);
        // The 150 subtracted equals the fixed widths 80 + 40 + 30; the rest is split a quarter to
        // author, a quarter to title and half to URL. At a width of 550, author and title get 100
        // each and URL gets 200.
        authorColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
        titleColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(4));
        lengthColumn.setPrefWidth(40);
        urlColumn.prefWidthProperty().bind(downloadListTable.widthProperty().subtract(150).divide(2));
        TableColumn<VideoInformation, Boolean> actionColumn = new TableColumn<>("");
        actionColumn.setPrefWidth(30);
        actionColumn.setCellValueFactory(
                cellData -> new SimpleBooleanProperty(cellData.getValue() != null));
        actionColumn.setCellFactory(
                column -> new ButtonCell());

        downloadListTable.getColumns().addAll(actionColumn, sourceColumn, authorColumn, titleColumn, lengthColumn, urlColumn);
        downloadListTable.setPrefHeight(200);
        // Hidden and unmanaged so it takes no space until handleDownloadListTab shows it for a
        // non-empty list.
        downloadListTable.setVisible(false);
        downloadListTable.setManaged(false);

        downloadListVBox.getChildren().addAll(downloadListHintText, downloadListTable);

        videoOptions = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.videoInformation"), songOptionsVBox);
        searchSong = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.search"), searchSongVBox);
        downloadListTab = new Tab(Controller.resourceBundle.getString("youtubeDownloader.tabs.list"), downloadListVBox);

        // The search tab comes first and is therefore selected when the dialog opens.
        final TabPane tabs = new TabPane(searchSong, videoOptions, downloadListTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);


        // Both stay hidden until the tab listener shows the one that belongs to the newly selected
        // tab.
        downloadListButton.setVisible(false);
        downloadVideoButton.setVisible(false);


        // A holder the lambdas can update although they can only capture effectively final locals;
        // it keeps the latest accepted lookup result for the tab listener and the result
        // converter.
        final AtomicReference<VideoInformation> songInformation = new AtomicReference<>();

        // Only the list tab shows the list button and only the video information tab shows the
        // download now button; with no accepted lookup yet, focus goes back to the URL field and
        // the download now button is disabled.
        tabs.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldTab, newTab) -> {
                    downloadListButton.setVisible(newTab == downloadListTab);
                    downloadVideoButton.setVisible(newTab == videoOptions);

                    if (songInformation.get() == null) {
                        // Deferred with runLater so the focus request runs after the tab change
                        // has been processed.
                        Platform.runLater(() -> downloadUrlTextField.requestFocus());
                        downloadVideoButton.setDisable(true);
                    }
                }
        );

        // Picking an autocomplete suggestion starts a video search; startVideoSearch returns null,
        // which satisfies the function's Void result.
        downloadUrlTextField.setOptionChoosenFunction(option -> {
            LOGGER.info(() -> "Choose option " + option + " from video search");
            return startVideoSearch(downloadVideoButton);
        });

        // The keys "all" and "custom" are what the choice handler and the result converter
        // compare; the text is what the choice box shows.
        ObservableList<PlayListChoice> playListChoiceBoxData = FXCollections.observableArrayList(
                new PlayListChoice("all", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.all")),
                new PlayListChoice("custom", Controller.resourceBundle.getString("youtubeDownloader.playlist.choice.custom"))
        );
        ChoiceBox<PlayListChoice> playListChoiceChoiceBox = new ChoiceBox<>(playListChoiceBoxData);
        // "all" is preselected, so a playlist is downloaded whole unless the user picks the custom
        // range.
        playListChoiceChoiceBox.getSelectionModel().selectFirst();

        // Created once per dialog, so typed range text survives later lookups; the result
        // converter reads it for the custom playlist choice.
        TextField songRangeTextField = new TextField();
        // On each text change a grey half-transparent rectangle, sized to the grid at that moment,
        // is laid over the search results while a worker thread looks up the new text.
        downloadUrlTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            final Rectangle rectangle = new Rectangle(0, 0, searchResultsGridPane.getWidth(), searchResultsGridPane.getHeight());
            rectangle.setFill( Paint.valueOf("#9d9e9d") );
            rectangle.setOpacity(0.5);
            LOGGER.info("Add download url " + newValue);
            Platform.runLater(() -> {


                // call runs on the worker thread; Task delivers the succeeded and failed handlers
                // on the JavaFX thread, so they may touch the controls.
                Task<VideoInformation> getSongInformation = new Task<VideoInformation>() {
                    @Override
                    protected VideoInformation call() {
                        LOGGER.info(() -> "Download url has been changed from " + oldValue + " to " + newValue);
                        LOGGER.info(() -> "Search for Song Information");
                        return youtubeSearchController.searchSongInformation(newValue);
                    }
                };


                getSongInformation.setOnSucceeded(event -> {
                    // Each lookup removes its own rectangle before the staleness check, so an
                    // outdated lookup still clears its overlay.
                    searchResultsGridPane.getChildren().remove(rectangle);
                    // Lookups may finish in any order; only the one for the field's current text
                    // changes the dialog.
                    if (!newValue.equals(downloadUrlTextField.getText())) {
                        return;
                    }
                    // A null result means no information was found and leads to the else branch
                    // below.
                    songInformation.set(getSongInformation.getValue());
                    if (songInformation.get() != null) {
                        addURLToDownloadlistButton.setVisible(true);

                        // For a playlist the user chooses between the playlist and the single
                        // video; the two button actions set the source on the shared information
                        // object that the branches below and the result converter read.
                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
                            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("youtubeDownloader.playlist.question.title"), Controller.resourceBundle.getString("youtubeDownloader.playlist.question.content"), new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.playlist")), () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE_PLAYLIST), new ButtonType(Controller.resourceBundle.getString("youtubeDownloader.playlist.question.button.song")), () -> songInformation.get().setVideoSource(VideoSource.YOUTUBE), false);
                        }

                        // Cleared before rebuilding so rows from the previous lookup do not pile
                        // up.
                        songInformationVBox.getChildren().clear();
                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
                            startTagSearchCheckbox.setVisible(true);
                            downloadVideoButton.setText(Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoButton"));
                            // Four rows: title, duration through formatTime, author and
                            // description.
                            songInformationVBox.getChildren().addAll(new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.title") + ": "), new Text(songInformation.get().getTitle())), new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.duration") + ": "), new Text(formatTime(songInformation.get().getLength()))), new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.author") + ": "), new Text(songInformation.get().getAuthor())), new HBox(new Text(Controller.resourceBundle.getString("youtubeDownloader.songInformation.description") + ": "), new Text(songInformation.get().getDescription())));

                        } else if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST) {
                            startTagSearchCheckbox.setVisible(false);
                            downloadVideoButton.setText(Controller.resourceBundle.getString("youtubeDownloader.playlist.downloadButton"));
                            Text headline = new Text("Youtube-Playlist");
                            headline.setFont(Font.font("Verdana", FontWeight.BOLD, 16));


                            // This range row is built here but only added when the custom choice
                            // is selected.
                            Label labelRange = new Label(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.range"));

                            labelRange.setPrefWidth(330);
                            HBox rangeOptionHbox = new HBox(20, labelRange, songRangeTextField, new Text(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.range.description")));
                            rangeOptionHbox.setAlignment(Pos.CENTER_LEFT);


                            Label videosToDownloadLabel = new Label(Controller.resourceBundle.getString("youtubeDownloader.playlist.options.videosToDownload"));
                            videosToDownloadLabel.setPrefWidth(330);
                            HBox playlistDownloadOptionHBox = new HBox(20, videosToDownloadLabel, playListChoiceChoiceBox);
                            playlistDownloadOptionHBox.setAlignment(Pos.CENTER_LEFT);

                            // Only the headline and the choice row are added now; the range row
                            // depends on the choice handler.
                            songInformationVBox.getChildren().addAll(new HBox(headline), playlistDownloadOptionHBox);


                            // Choosing the "custom" key shows the range row; any other key removes
                            // it.
                            // setOnAction replaces the handler of an earlier playlist lookup.
                            playListChoiceChoiceBox.setOnAction(
                                    choiceEvent -> {
                                        if (playListChoiceChoiceBox.getValue().getChoiceKey().equals("custom")) {
                                            songInformationVBox.getChildren().add(rangeOptionHbox);
                                        } else {
                                            songInformationVBox.getChildren().remove(rangeOptionHbox);
                                        }
                                    }
                            );
                        } else {
                            // For any other source the information pane is removed and the tab is
                            // not switched.
                            songOptionsVBox.getChildren().remove(scrollPane);
                        }

                        // The contains check keeps the scroll pane from being added twice, which
                        // JavaFX rejects for duplicate children.
                        if (songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST || songInformation.get().getVideoSource() == VideoSource.YOUTUBE) {
                            if (!songOptionsVBox.getChildren().contains(scrollPane)) {
                                songOptionsVBox.getChildren().add(scrollPane);
                            }
                            // Switching to the information tab fires the tab listener, which shows
                            // the download now button.
                            tabs.getSelectionModel().select(videoOptions);
                        }
                        // Enabled for any non-null result, including sources other than the two
                        // handled above.
                        downloadVideoButton.setDisable(false);
                    } else {
                        // The reference now holds null, so later tab changes refocus the URL field
                        // and keep the download now button disabled.
                        addURLToDownloadlistButton.setVisible(false);
                        searchResultsGridPane.getChildren().remove(rectangle);
                        songOptionsVBox.getChildren().remove(scrollPane);
                        downloadVideoButton.setDisable(true);
                    }
                });

                // A failed lookup leaves the reference at its earlier value, removes the
                // information pane and disables the download now button, but only when still
                // current.
                getSongInformation.setOnFailed(event -> {
                    searchResultsGridPane.getChildren().remove(rectangle);
                    if (!newValue.equals(downloadUrlTextField.getText())) {
                        return;
                    }
                    songOptionsVBox.getChildren().remove(scrollPane);
                    downloadVideoButton.setDisable(true);
                });
                // The overlay is added before the thread starts, so it is in place for the whole
                // lookup.
                searchResultsGridPane.getChildren().add(rectangle);
                new Thread(getSongInformation).start();
            });
        });

        // Looks the current field text up again, synchronously on the JavaFX thread, and appends
        // the result; the list listener then refreshes the tab and grid.
        addURLToDownloadlistButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {

                    downloadList.add(youtubeSearchController.searchSongInformation(downloadUrlTextField.getText()));
                }
        );

        // A second listener for autocomplete; empty text starts no fetch and leaves the old
        // suggestions.
        downloadUrlTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (StringUtils.isNotEmpty(newValue)) {
                new Thread(() -> {
                    // Blocking network call, kept off the JavaFX thread.
                    List<String> suggestions = youtubeSearchController.youtubeAutocompleteList(newValue);
                    // The entries are replaced on the JavaFX thread, and only by the answer for the
                    // field's current text.
                    Platform.runLater(() -> {
                        if (newValue.equals(downloadUrlTextField.getText())) {
                            downloadUrlTextField.getEntries().clear();
                            downloadUrlTextField.getEntries().addAll(suggestions);
                        }
                    });
                }).start();
            }
        });


        // The tabs take any extra vertical space.
        VBox dialogVBox = new VBox(downloadSongVBox, tabs);
        VBox.setVgrow(tabs, Priority.ALWAYS);

        dialog.getDialogPane().setContent(dialogVBox);

        //if enter is pressed in the video url text field, download video now, or start a video search if the text is no URL
        downloadUrlTextField.setOnKeyPressed(event -> {
            // If the text parses as a URL, the download now button is fired; fire has no effect
            // while that button is disabled, e.g. before the lookup for this text has succeeded.
            // Text such as "some song" has no protocol, throws MalformedURLException and starts a
            // search instead.
            if (event.getCode().equals(KeyCode.ENTER)) {
                try {
                    new URL(downloadUrlTextField.getText());
                    downloadVideoButton.fire();
                } catch (MalformedURLException e) {
                    startVideoSearch(downloadVideoButton);
                }

            }
        });

        // A filter on the whole pane sees keys before any child control, so F2 works wherever the
        // focus is.
        dialog.getDialogPane().addEventFilter(KeyEvent.ANY, event -> {
            if (event.getCode() == KeyCode.F2) {
                tabs.getSelectionModel().select(searchSong);
                downloadUrlTextField.requestFocus();
            }
        });

        // Deferred so the focus request runs once the dialog is on screen.
        Platform.runLater(downloadUrlTextField::requestFocus);

        //noinspection DuplicatedCode
        dialog.setResultConverter((ButtonType dialogButton) -> {

            // One request built from the field text, the quality and the checkbox. Playlist
            // options stay null unless the accepted source is a playlist; then "all" gives the
            // no-argument options and any other choice passes the range text.
            if (dialogButton == downloadNowButton) {
                return List.of(new SongDownloaderObject(downloadUrlTextField.getText(), audioQuality.getValue(), startTagSearchCheckbox.isSelected(), songInformation.get().getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ? (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all")) ? new PlaylistOptions() : new PlaylistOptions(songRangeTextField.getText()) : null, songInformation.get()));
            } else if (dialogButton == downloadListButtonType) {
                // One request per list entry, each using that entry's URL and source but the same
                // quality, checkbox and playlist choice.
                List<SongDownloaderObject> songDownloaderObjects = new ArrayList<>();
                downloadList.forEach(v -> {
                    songDownloaderObjects.add(new SongDownloaderObject(v.getUrl(), audioQuality.getValue(), startTagSearchCheckbox.isSelected(), v.getVideoSource() == VideoSource.YOUTUBE_PLAYLIST ? (playListChoiceChoiceBox.getValue().getChoiceKey().equals("all")) ? new PlaylistOptions() : new PlaylistOptions(songRangeTextField.getText()) : null, v));

                });

                return songDownloaderObjects;

            }
            // Cancel or closing the window yields null, which showAndWait turns into an empty
            // Optional.
            return null;
        });


        // Runs before the list listener is attached, so the loaded links do not each trigger a
        // refresh; the call below sets the initial state once.
        checkForLinksInDownloadFile();
        handleDownloadListTab();
        // Any change to the download list refreshes the tab counts and, once a search has
        // returned, the add and delete buttons of the shown results.
        downloadList.addListener((ListChangeListener<? super VideoInformation>) c -> {
            handleDownloadListTab();
            if (searchResults != null) {
                updateSearchResults(downloadVideoButton);
            }
        });
        // Blocks until the dialog closes and returns the converter's result.
        return dialog.showAndWait();
    }

    /**
     * Reads a list file from a folder relative to the working directory; each non-empty line is
     * looked up on the JavaFX thread and appended, and the file is then deleted so its links load
     * only once. On IOException the trace is printed and entries already added stay.
     */
    private void checkForLinksInDownloadFile() {
        try {
            Path path = Paths.get("mp3TagsForTracks_dl", "download_list.txt");
            if (Files.exists(path)) {
                List<String> strings = Files.readAllLines(path);
                strings.stream().filter(StringUtils::isNotEmpty).forEach(l -> downloadList.add(youtubeSearchController.searchSongInformation(l)));
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts a video search for the text of the URL text field and shows the results
     */
    private Void startVideoSearch(Button downloadNowButton) {
        // Empty text clears the old results without starting a search; the null return serves the
        // option function's Void result.
        if (downloadUrlTextField.getText().isEmpty()) {
            searchResultsGridPane.getChildren().clear();
            return null;
        }
        LOGGER.info(() -> "Start video search for " + downloadUrlTextField.getText());
        searchResultsGridPane.getChildren().clear();
        searchingSongInProgress.setVisible(true);
        // The field text is read when call runs on the worker thread, not when the task is
        // created.
        Task<List<SongSearchObject>> searchVideos = new Task<>() {
            @Override
            protected List<SongSearchObject> call() {
                return youtubeSearchController.searchYoutubeVideo(downloadUrlTextField.getText());
            }
        };

        new Thread(searchVideos).start();

        searchVideos.setOnSucceeded(event -> {
            searchingSongInProgress.setVisible(false);
            // Kept in the field so later download list changes can redraw the grid from it.
            searchResults = searchVideos.getValue();
            LOGGER.info("Song search succeeded");
            updateSearchResults(downloadNowButton);
        });


        return null;
    }

    /**
     * Shows the table and enables the list button only for a non-empty list, and writes the size
     * into the tab and button text, e.g. " (3)". The tab is set bold and a 5-second pause sets it
     * back to normal.
     */
    private void handleDownloadListTab() {
        if (!downloadList.isEmpty()) {
            toggleControls(downloadListTable, downloadListHintText);
            downloadListButton.setDisable(false);
        } else {
            toggleControls(downloadListHintText, downloadListTable);
            downloadListButton.setDisable(true);
        }
        downloadListTab.setText(Controller.resourceBundle.getString("youtubeDownloader.tabs.list") + " (" + downloadList.size() + ")");
        downloadListButton.setText(Controller.resourceBundle.getString("youtubeDownloader.dialog.downloadVideoListButton") + " (" + downloadList.size() + ")");
        downloadListTab.setStyle("-fx-font-weight: bold;");
        // Each call starts its own pause.
        PauseTransition delay = new PauseTransition(Duration.seconds(5));
        delay.setOnFinished(event -> downloadListTab.setStyle("-fx-font-weight: normal;"));
        delay.play();
    }

    private void updateSearchResults(Button downloadNowButton) {
        // The old content is dropped and the grid rebuilt from searchResults, so add and remove
        // buttons reflect the current download list.
        searchResultsScrollPane.setContent(null);
        searchResultsGridPane.getChildren().clear();


        for (int i = 0; i < searchResults.size(); i++) {
            // Titles have HTML entities decoded, e.g. "&amp;" becomes "&".
            Label titleLabel = new Label(StringEscapeUtils.unescapeHtml4(searchResults.get(i).getTitle()));
            titleLabel.setWrapText(true);
            titleLabel.setMaxSize(150, 50);

            VBox downloadButtonVBox = new VBox(5);
            Button addToDownloadListButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.PLUS, "1em"), true, Controller.resourceBundle.getString("youtubeDownloader.button.addToList.tooltip"));
            Button deleteSongFromDownloadListButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.TRASH, "1em"), true, Controller.resourceBundle.getString("youtubeDownloader.button.removeSongFromList.tooltip"));
            // By default the add button shows and the remove button is hidden; both are swapped
            // below when the video is already listed.
            toggleControls(addToDownloadListButton, deleteSongFromDownloadListButton);

            Button downloadSearchVideoNowButton = createVideoDownloadListButton(GlyphsDude.createIcon(FontAwesomeIcon.DOWNLOAD, "1em"), true, Controller.resourceBundle.getString("youtubeDownloader.button.downloadSearchedVideo.tooltip"));

            downloadButtonVBox.getChildren().addAll(addToDownloadListButton, deleteSongFromDownloadListButton, downloadSearchVideoNowButton);

            VBox videoResult = new VBox(5, new ImageView(searchResults.get(i).getImage()), new Text(searchResults.get(i).getLength()), titleLabel);

            videoResult.setAlignment(Pos.TOP_CENTER);
            videoResult.setPadding(new Insets(3, 5, 8, 5));


            Tooltip tooltip = new Tooltip(searchResults.get(i).getDescription());
            tooltip.setWrapText(true);
            tooltip.setMaxWidth(150);
            titleLabel.setTooltip(tooltip);


            videoResult.setCursor(Cursor.HAND);

            final ContextMenu videoResultContextMenu = new ContextMenu();
            MenuItem downloadNow = new MenuItem(Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.downloadnow"));
            final int resultIndex = i; //saving loop index to local variable for lambda - later use
            downloadNow.setOnAction(event -> {
                // Setting the text starts a lookup, and the fire that follows does nothing while
                // the download now button is still disabled.
                downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId());
                downloadNowButton.fire();
            });

            MenuItem openVideo = new MenuItem(Controller.resourceBundle.getString("youtubeDownloader.dialog.contextmenu.openInBrowser"));
            openVideo.setOnAction(event -> Controller.openExternalWebsite(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId()));

            videoResultContextMenu.getItems().addAll(downloadNow, openVideo);

            // A primary click only fills the URL field, which starts the lookup and autocomplete;
            // download happens through other paths.
            videoResult.addEventHandler(MouseEvent.MOUSE_CLICKED, mouseEvent -> {
                if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                    downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId());
                }
                if (mouseEvent.getButton() == MouseButton.SECONDARY) {
                    // A right click shows the menu at the screen position of the click.
                    videoResultContextMenu.show(videoResult, mouseEvent.getScreenX(), mouseEvent.getScreenY());
                }
            });


            // A match needs the exact string prefix plus video id, so a listed URL written
            // differently does not count as listed.
            if (downloadList.stream().map(VideoInformation::getUrl).anyMatch(d -> d.equals(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId()))) {
                toggleControls(deleteSongFromDownloadListButton, addToDownloadListButton);
            }


            // The lookup runs synchronously on the JavaFX thread; the add triggers the list
            // listener, which redraws the grid with this result now marked as listed.
            addToDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> downloadList.add(youtubeSearchController.searchSongInformation(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId())));
            deleteSongFromDownloadListButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                // Removes only the first entry whose URL matches, then stops.
                for (int j = 0; j < downloadList.size(); j++) {
                    if (downloadList.get(j).getUrl().equals(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId())) {
                        downloadList.remove(j);
                        break;
                    }
                }
            });
            // Fills the URL field only; the lookup it triggers enables the download now button on
            // success.
            downloadSearchVideoNowButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> downloadUrlTextField.setText(YOUTUBE_VIDEO_URL + searchResults.get(resultIndex).getVideoId()));


            HBox searchResultHBox = new HBox(videoResult, downloadButtonVBox);


            // Results fill three columns: index i goes to column i % 3 and row i / 3, so i = 4
            // lands in column 1, row 1. Columns 0 and 1 get a dashed right border as a divider.
            if (i % 3 == 0 || i % 3 == 1) {
                searchResultHBox.setStyle("-fx-border-style: segments(0,30,10,5,10,5,10,5,0,60); -fx-border-width: 0 1 0 0; -fx-border-color: #969696");
            }

            searchResultsGridPane.add(searchResultHBox, i % 3, i / 3);


        }
        // With no results the description is hidden and a no-results text replaces the grid.
        if (searchResults.size() == 0) {
            searchDescriptionLabel.setVisible(false);
            searchResultsScrollPane.setContent(new Text(Controller.resourceBundle.getString("youtubeDownloader.dialog.search.noresults")));
        } else {
            searchResultsScrollPane.setContent(searchResultsGridPane);
            searchDescriptionLabel.setVisible(true);
        }

    }

    /**
     * Setting managed to false takes the hidden control out of layout, so it leaves no empty
     * space.
     */
    private void toggleControls(Control controlToShow, Control controlToHide) {
        controlToShow.setManaged(true);
        controlToShow.setVisible(true);
        controlToHide.setManaged(false);
        controlToHide.setVisible(false);
    }

    @NotNull
    private Button createVideoDownloadListButton(Text icon, boolean addPositioning, String tooltipText) {
        Button videoDownloadListButton = new Button("", icon);
        String style = "-fx-border-color: #565656; -fx-background-color: #90949f; -fx-text-fill: white; -fx-font-size: 14;";
        if (addPositioning) {
            style += "-fx-translate-x: -25;-fx-translate-y: 3";
        }
        videoDownloadListButton.setStyle(style);
        Tooltip videoDownloadListTooltip = new Tooltip();
        videoDownloadListTooltip.setText(tooltipText);
        // A 10 ms delay shows the tooltip almost at once.
        videoDownloadListTooltip.setShowDelay(Duration.millis(10));
        videoDownloadListButton.setTooltip(videoDownloadListTooltip);
        return videoDownloadListButton;
    }

    //Class for creating a table cell with delete button
    private class ButtonCell extends TableCell<VideoInformation, Boolean> {
        /**
         * One button per cell instance, reused as the table recycles cells across rows.
         */
        final Button cellButton = new Button("", GlyphsDude.createIcon(FontAwesomeIcon.TRASH, "1em"));

        ButtonCell() {

            cellButton.setOnAction(event -> {
                // The row is resolved from the cell's index at click time, and the entry is
                // removed from downloadList, which the table views.
                VideoInformation videoInformation = getTableView().getItems().get(
                        getIndex());
                downloadList.remove(videoInformation);
            });
        }

        //Display button if the row is not empty
        @Override
        protected void updateItem(Boolean t, boolean empty) {
            super.updateItem(t, empty);
            // Empty rows show no button, so the delete action is only reachable on rows holding an
            // entry.
            if (!empty) {
                setGraphic(cellButton);
            } else {
                setGraphic(null);
            }
        }
    }

    //Class for playlist choice
    private static class PlayListChoice {
        /**
         * The key is what the code compares; the text is only for display.
         */
        private final String choiceKey;
        private String choiceText;

        public PlayListChoice(String choiceKey, String choiceText) {
            this.choiceKey = choiceKey;
            this.choiceText = choiceText;
        }

        public String getChoiceKey() {
            return choiceKey;
        }

        public String getChoiceText() {
            return choiceText;
        }

        public void setChoiceText(String choiceText) {
            this.choiceText = choiceText;
        }

        @Override
        public String toString() {
            // ChoiceBox shows items through toString, so this is the visible label.
            return this.choiceText;
        }
    }
}
