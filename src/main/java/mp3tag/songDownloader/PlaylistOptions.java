package mp3tag.songDownloader;

/**
 * Which videos of a playlist to download
 */
public class PlaylistOptions {
    private String startVideo;
    private String endVideo;
    private String videoRange;

    /**
     * The whole playlist
     */
    public PlaylistOptions() {
    }

    /**
     * @param videoRange the items to download as the downloader takes them, e.g. "1-3,7"
     */
    public PlaylistOptions(String videoRange) {
        this.videoRange = videoRange;
    }

    public String getStartVideo() {
        return startVideo;
    }

    public String getEndVideo() {
        return endVideo;
    }

    public String getVideoRange() {
        return videoRange;
    }
}
