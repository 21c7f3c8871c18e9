package mp3tag.songDownloader;

import javafx.scene.image.Image;

/**
 * One result of a video search
 */
public class SongSearchObject {
    private final String videoId;
    private final String title;
    private final String description;
    private final String length;
    private final String thumbnailUrl;

    /**
     * @param length       the length as m:ss text
     * @param thumbnailUrl the picture's address, or null
     */
    public SongSearchObject(String videoId, String title, String description, String length, String thumbnailUrl) {
        this.videoId = videoId;
        this.title = title;
        this.description = description;
        this.length = length;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLength() {
        return length;
    }

    /**
     * @return the thumbnail, loaded in the background, or null without one
     */
    public Image getImage() {
        return thumbnailUrl == null ? null : new Image(thumbnailUrl, 160, 90, true, true, true);
    }
}
