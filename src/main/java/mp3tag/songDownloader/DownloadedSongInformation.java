/*
 * Pairs a downloaded video's information with the paths of the files it produced; Controller
 * collects the getFiles lists of all songs into the list shown after a download.
 */
package mp3tag.songDownloader;

import java.util.List;

/**
 * The files one download produced
 */
public class DownloadedSongInformation {
    private final VideoInformation videoInformation;
    private final List<String> files;

    public DownloadedSongInformation(VideoInformation videoInformation, List<String> files) {
        this.videoInformation = videoInformation;
        // The list is kept as given, not copied.
        this.files = files;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }

    public List<String> getFiles() {
        return files;
    }
}
