/*
 * The contract the main window's download relies on: it opens the dialog to get songs, then on a
 * worker thread runs the version check and startDownload for each song while following
 * progressProperty.
 */
package mp3tag.songDownloader;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyDoubleProperty;

import mp3tag.utils.exception.YoutubeDLException;

/**
 * Downloads songs from video sites
 */
public interface SongDownloader {

    ReadOnlyDoubleProperty progressProperty();

    Optional<List<SongDownloaderObject>> openDownloadDialog();

    DownloadedSongInformation startDownload(SongDownloaderObject songDownloaderObject) throws IOException, InterruptedException, YoutubeDLException;

    void isNewVersionOfYouTubeDlAvailable() throws IOException, InterruptedException;
}
