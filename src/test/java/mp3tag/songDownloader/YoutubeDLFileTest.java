/*
 * Checks which executable YoutubeDLFile chooses in an empty temporary folder. Asking for yt-dlp
 * gives null while neither file exists, and youtube-dl while only that one exists. With both files
 * present, yt-dl picks youtube-dl and any other name picks yt-dlp.
 */
package mp3tag.songDownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YoutubeDLFileTest {
    @TempDir
    Path folder;

    @Test
    void theRequestedDownloaderIsTakenOnlyWhenItsFileExists() throws Exception {
        Path youtubeDl = folder.resolve("youtube-dl.exe");
        Path ytDlp = folder.resolve("yt-dlp.exe");
        YoutubeDLFile youtubeDLFile = new YoutubeDLFile(youtubeDl, ytDlp);

        youtubeDLFile.setDefaultDownloader("yt-dlp");
        assertNull(youtubeDLFile.getDefaultDownload());

        // Empty files are enough, which shows the choice depends on whether a file exists, not on
        // what it contains.
        Files.createFile(youtubeDl);
        youtubeDLFile.setDefaultDownloader("yt-dlp");
        assertEquals(youtubeDl, youtubeDLFile.getDefaultDownload());

        Files.createFile(ytDlp);
        youtubeDLFile.setDefaultDownloader("yt-dl");
        assertEquals(youtubeDl, youtubeDLFile.getDefaultDownload());
        youtubeDLFile.setDefaultDownloader("something else");
        assertEquals(ytDlp, youtubeDLFile.getDefaultDownload());
    }
}
