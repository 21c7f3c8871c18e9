package mp3tag.songDownloader;

import static mp3tag.FxTestSupport.awaitDialog;
import static mp3tag.FxTestSupport.settings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
        youtubeDownloader = new YoutubeDownloader(settings(), folder.toString());
        assertNotNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));
    }

    @AfterEach
    void resetServer() throws Exception {
        FxTestSupport.resetServerData();
    }

    private DownloadedSongInformation download(String link, PlaylistOptions playlistOptions) throws Exception {
        VideoInformation videoInformation = new YoutubeSearchController().searchSongInformation(link);
        return youtubeDownloader.startDownload(new SongDownloaderObject(link, 0, false, playlistOptions, videoInformation));
    }

    @Test
    void downloadWritesTheMp3FollowsTheProgressAndLogsTheDownload() throws Exception {
        settings().setProperty("developer", null);
        int postsBefore = FxTestSupport.posts().size();

        DownloadedSongInformation song = download(VIDEO, null);

        Path file = folder.resolve("Night Drive (Official Video).mp3");
        assertEquals(List.of(file.toString()), song.getFiles());
        assertTrue(Files.size(file) > 0);
        assertEquals(1.0, youtubeDownloader.getProgress());
        JSONObject log = FxTestSupport.awaitPost("/songdownload/log", postsBefore);
        assertNotNull(log);
        assertEquals(VIDEO, log.getString("video"));
        assertEquals(245000, log.getInt("length"));
    }

    @Test
    void aPlaylistWithARangeDownloadsJustThoseItems() throws Exception {
        DownloadedSongInformation songs = download(PLAYLIST, new PlaylistOptions("1,3"));

        assertEquals(List.of(folder.resolve("Night Drive (Official Video).mp3").toString(),
                folder.resolve("Morning Light - Acoustic Session.mp3").toString()), songs.getFiles());
    }

    @Test
    void aPrivateVideoIsOnlyWarnedAboutButOtherErrorsAndUnknownLinksFail() throws Exception {
        assertTrue(download("https://www.youtube.com/watch?v=fJ8wC1xTr5m", null).getFiles().isEmpty());
        assertThrows(YoutubeDLException.class, () -> download("https://www.youtube.com/watch?v=gB5nZ0yUe3a", null));
        assertThrows(YoutubeDLException.class, () -> download("night drive", null));
    }

    @Test
    void theDownloaderIsRefusedOnlyForBlockedVersions() throws Exception {
        FxTestSupport.editServerData(data -> data.getJSONObject("songdownload").put("available", false).put("blockedVersion", "5.0.0"));
        assertNotNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));

        FxTestSupport.editServerData(data -> data.getJSONObject("songdownload").put("blockedVersion", "5.1.0"));
        assertNull(FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed));
        assertTrue(awaitDialog().contains("switched off for this version"));
    }

    @Test
    void theDownloaderGivesTheServersUrls() throws Exception {
        DownloadUrls downloadUrls = FxTestSupport.onFx(youtubeDownloader::checkIsDownloaderAllowed);
        assertEquals("https://ffmpeg.example/download", downloadUrls.getFfmpegUrl());
        assertEquals("https://yt-dlp.example/download", downloadUrls.getYoutubeDlpUrl());
    }

    @Test
    void videoSourcesAreToldByTheirLinks() {
        assertEquals(VideoSource.YOUTUBE, YoutubeDownloader.getVideoSource("youtu.be/b7Tq2WzPo9s"));
        assertEquals(VideoSource.YOUTUBE_PLAYLIST, YoutubeDownloader.getVideoSource(VIDEO + "&list=PLcoastline01"));
        assertEquals(VideoSource.SOUNDCLOUD, YoutubeDownloader.getVideoSource("https://soundcloud.com/brassband/hornsection1"));
        assertEquals(VideoSource.NONE, YoutubeDownloader.getVideoSource("soundcloud.com/brassband/hornsection1"));
        assertEquals(VideoSource.VIMEO, YoutubeDownloader.getVideoSource("https://vimeo.com/76543210"));
        assertEquals(VideoSource.NONE, YoutubeDownloader.getVideoSource("night drive"));
    }
}
