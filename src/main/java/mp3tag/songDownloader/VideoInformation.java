/*
 * Holds what a lookup found about one video: its link, title, uploader, description, length in
 * milliseconds and source. The link is also offered as a clickable Hyperlink, and the length as
 * text formatted by SongDownloaderDialog.formatTime. The source is the only field that can change
 * after construction, through setVideoSource.
 */
package mp3tag.songDownloader;

import javafx.scene.control.Hyperlink;

import mp3tag.Controller;

/**
 * What the downloader knows of a video; the download list's table reads its getters
 */
public class VideoInformation {
    private final String url;
    private final String title;
    private final String author;
    private final String description;
    private final long length;
    private VideoSource videoSource;

    /**
     * @param length the video's length in milliseconds
     */
    public VideoInformation(String url, String title, String author, String description, long length, VideoSource videoSource) {
        this.url = url;
        this.title = title;
        this.author = author;
        this.description = description;
        this.length = length;
        this.videoSource = videoSource;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds a new Hyperlink on each call, so each caller gets its own control. Clicking it passes
     * the link to Controller.openExternalWebsite.
     */
    public Hyperlink getUrlHyperlink() {
        Hyperlink hyperlink = new Hyperlink(url);
        hyperlink.setOnAction(event -> Controller.openExternalWebsite(url));
        return hyperlink;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public long getLength() {
        return length;
    }

    public String getLengthMinutes() {
        return SongDownloaderDialog.formatTime(length);
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }
}
