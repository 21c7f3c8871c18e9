package mp3tag.utils.exception;

/**
 * youtube-dl / yt-dlp could not download a video
 */
public class YoutubeDLException extends Exception {

    public YoutubeDLException(String message) {
        super(message);
    }

    /**
     * @param link the video link that could not be downloaded, added to the message
     */
    public YoutubeDLException(String message, String link) {
        super(message + ": " + link);
    }
}
