/*
 * An immutable holder for one chosen song: link, audio quality, whether to search tags, playlist
 * options and video information, all handed to startDownload together.
 */
package mp3tag.songDownloader;

/**
 * A song the user chose to download, with the download options
 */
public class SongDownloaderObject {
    private final String downloadLink;
    /**
     * Boxed from the int constructor argument, so never null when built here.
     */
    private final Integer audioQuality;
    private final boolean tagSearch;
    /**
     * Stored as given; the class neither checks nor copies it.
     */
    private final PlaylistOptions playlistOptions;
    private final VideoInformation videoInformation;

    public SongDownloaderObject(String downloadLink, int audioQuality, boolean tagSearch, PlaylistOptions playlistOptions, VideoInformation videoInformation) {
        this.downloadLink = downloadLink;
        this.audioQuality = audioQuality;
        this.tagSearch = tagSearch;
        this.playlistOptions = playlistOptions;
        this.videoInformation = videoInformation;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public Integer getAudioQuality() {
        return audioQuality;
    }

    public boolean isTagSearch() {
        return tagSearch;
    }

    public PlaylistOptions getPlaylistOptions() {
        return playlistOptions;
    }

    public VideoInformation getVideoInformation() {
        return videoInformation;
    }
}
