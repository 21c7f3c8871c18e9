/*
 * End-to-end tests of YoutubeDownloader, run against the tools and the local server set up by
 * FxTestSupport. They cover downloading a video, a playlist range and failing links into a
 * temporary folder, the dialog's list handling, the check whether the downloader is allowed, and
 * link classification. Each test gets a fresh YoutubeDownloader that must first pass
 * checkIsDownloaderAllowed, and any server data a test edits is reset afterwards. Links are looked
 * up with YoutubeSearchController and wrapped in a SongDownloaderObject before startDownload.
 */
package mp3tag.songDownloader;

import static mp3tag.FxTestSupport.awaitDialog;
import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import mp3tag.FxTestSupport;
import mp3tag.utils.exception.YoutubeDLException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YoutubeDownloaderTest {
    private static final String VIDEO = "https://www.youtube.com/watch?v=b7Tq2WzPo9s";
    private static final String PLAYLIST = "https://www.youtube.com/playlist?list=PLcoastline01";
    @TempDir
    Path folder;
    private YoutubeDownloader youtubeDownloader;

    @BeforeAll
    static void startProgram() throws Exception {
        FxTestSupport.start();
    }

    @BeforeEach
    void allowedDownloader() throws Exception {
        FxTestSupport.clearDialogs();
        // The temporary folder is the download target, so each test writes into its own empty
        // folder.
        youtubeDownloader = new YoutubeDownloader(settings(), folder.toString());
        // Runs on the FX thread because a refusal shows a dialog. A null result means the
        // downloader is not allowed.
        assertNotNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));
    }

    @AfterEach
    void resetServer() throws Exception {
        // Restores the original server data after tests that edit it, such as the blocked-version
        // test.
        FxTestSupport.resetServerData();
    }

    private DownloadedSongInformation download(String link, PlaylistOptions playlistOptions) throws Exception {
        VideoInformation videoInformation = new YoutubeSearchController().searchSongInformation(link);
        // The information looked up for the link is null for a link with no known source. It is
        // passed on unchanged in that case as well.
        return youtubeDownloader.startDownload(new SongDownloaderObject(link, 0, false, playlistOptions, videoInformation));
    }

    @Test
    void downloadWritesTheMp3FollowsTheProgressAndLogsTheDownload() throws Exception {
        // A post to /songdownload/log is expected with developer unset, so the key is cleared in
        // case another test left it set.
        settings().setProperty("developer", null);
        int postsBefore = FxTestSupport.posts().size();

        DownloadedSongInformation song = download(VIDEO, null);

        Path file = folder.resolve("Night Drive (Official Video).mp3");
        // The file is named after the video's title with .mp3 added, inside the target folder.
        assertEquals(List.of(file.toString()), song.getFiles());
        assertTrue(Files.size(file) > 0);
        assertEquals(1.0, youtubeDownloader.getProgress());
        JSONObject log = FxTestSupport.awaitPost("/songdownload/log", postsBefore);
        assertNotNull(log);
        assertEquals(VIDEO, log.getString("video"));
        // The logged length is in milliseconds: 245000 stands for a duration of 245 seconds.
        assertEquals(245000, log.getInt("length"));
    }

    @Test
    void warningsOnStderrNeitherStopNorFailTheDownload() throws Exception {
        Path tool = Paths.get("mp3TagsForTracks_dl", "yt-dlp.exe");
        // The symbolic link is replaced by a shell script. The script writes 3000 warning lines to
        // standard error and then runs the tool under STUBS with the same arguments.
        Files.delete(tool);
        // More warnings than a pipe holds come before the stand-in's download output
        Files.writeString(tool, "#!/bin/sh\nseq 3000 | sed 's/.*/WARNING: [youtube] Some formats may be missing/' >&2\nexec '"
                + FxTestSupport.STUBS.resolve("yt-dlp.exe") + "' \"$@\"\n");
        assertTrue(tool.toFile().setExecutable(true));
        try {
            // The timeout ends the test if the download stalls because nobody reads standard
            // error. The finally block restores the symbolic link for the other tests.
            DownloadedSongInformation song = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> download(VIDEO, null));
            assertEquals(List.of(folder.resolve("Night Drive (Official Video).mp3").toString()), song.getFiles());
        } finally {
            Files.delete(tool);
            Files.createSymbolicLink(tool, FxTestSupport.STUBS.resolve("yt-dlp.exe"));
        }
    }

    @Test
    void aLinkAddedToTheListIsDownloadedFromItAndEnterBeforeItsLookupDoesNothing() throws Exception {
        // The answerer is paused so the download dialog stays open; finally turns it back on for
        // other tests.
        FxTestSupport.answering = false;
        try {
            CompletableFuture<Optional<List<SongDownloaderObject>>> chosen = new CompletableFuture<>();
            // openDownloadDialog blocks until its dialog closes, so it is started with runLater
            // and its result arrives through the future.
            Platform.runLater(() -> chosen.complete(youtubeDownloader.openDownloadDialog()));
            DialogPane pane = FxTestSupport.awaitDialogPane();
            // The link field is the first text field in the pane, and the add-to-list button is
            // the second child of the box that holds it.
            TextField link = (TextField) pane.lookup(".text-field");
            Button addToList = (Button) ((HBox) link.getParent()).getChildren().get(1);
            FxTestSupport.onFx(() -> {
                link.setText(VIDEO);
                // Enter is pressed before the link is added to the list, and the dialog must stay
                // open after both actions.
                link.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
                addToList.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
                return null;
            });
            assertFalse(chosen.isDone());

            // The third button type ends the dialog with the list. Its first entry must be the
            // link added above.
            FxTestSupport.onFx(() -> {
                ((Button) pane.lookupButton(pane.getButtonTypes().get(2))).fire();
                return null;
            });
            assertEquals(VIDEO, chosen.get(10, TimeUnit.SECONDS).orElseThrow().get(0).getDownloadLink());
        } finally {
            FxTestSupport.answering = true;
        }
    }

    @Test
    void aPlaylistWithARangeDownloadsJustThoseItems() throws Exception {
        // The range 1,3 takes the first and third playlist items and skips the second; the files
        // come back in playlist order.
        DownloadedSongInformation songs = download(PLAYLIST, new PlaylistOptions("1,3"));

        assertEquals(List.of(folder.resolve("Night Drive (Official Video).mp3").toString(),
                folder.resolve("Morning Light - Acoustic Session.mp3").toString()), songs.getFiles());
    }

    @Test
    void aPrivateVideoIsOnlyWarnedAboutButOtherErrorsAndUnknownLinksFail() throws Exception {
        // A private video gives an empty file list without an exception. A video failing with
        // another error throws YoutubeDLException, and so does plain text that is not a link.
        assertTrue(download("https://www.youtube.com/watch?v=fJ8wC1xTr5m", null).getFiles().isEmpty());
        assertThrows(YoutubeDLException.class, () -> download("https://www.youtube.com/watch?v=gB5nZ0yUe3a", null));
        assertThrows(YoutubeDLException.class, () -> download("night drive", null));
    }

    @Test
    void theDownloaderIsRefusedOnlyForBlockedVersions() throws Exception {
        // A blocked version of 5.0.0 still lets the downloader through, even with available set to
        // false. Setting 5.1.0 below refuses it and shows a dialog saying it is switched off for
        // this version.
        FxTestSupport.editServerData(data -> data.getJSONObject("songdownload").put("available", false).put("blockedVersion", "5.0.0"));
        assertNotNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));

        FxTestSupport.editServerData(data -> data.getJSONObject("songdownload").put("blockedVersion", "5.1.0"));
        assertNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));
        assertTrue(awaitDialog().contains("switched off for this version"));
    }

    @Test
    void theDownloaderGivesTheServersUrls() throws Exception {
        // The allowed check also returns the ffmpeg and yt-dlp download addresses taken from the
        // server data.
        DownloadUrls downloadUrls = FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed);
        assertEquals("https://ffmpeg.example/download", downloadUrls.getFfmpegUrl());
        assertEquals("https://yt-dlp.example/download", downloadUrls.getYoutubeDlpUrl());
    }

    @Test
    void videoSourcesAreToldByTheirLinks() {
        // A youtu.be link without a scheme is still recognised, and a video link with a list
        // parameter counts as a playlist. A SoundCloud link is recognised only with its https
        // scheme, and Vimeo links are recognised as well.
        assertEquals(VideoSource.YOUTUBE, YoutubeDownloader.getVideoSource("youtu.be/b7Tq2WzPo9s"));
        assertEquals(VideoSource.YOUTUBE_PLAYLIST, YoutubeDownloader.getVideoSource(VIDEO + "&list=PLcoastline01"));
        assertEquals(VideoSource.SOUNDCLOUD, YoutubeDownloader.getVideoSource("https://soundcloud.com/brassband/hornsection1"));
        assertEquals(VideoSource.NONE, YoutubeDownloader.getVideoSource("soundcloud.com/brassband/hornsection1"));
        assertEquals(VideoSource.VIMEO, YoutubeDownloader.getVideoSource("https://vimeo.com/76543210"));
        assertEquals(VideoSource.NONE, YoutubeDownloader.getVideoSource("night drive"));
    }
}
