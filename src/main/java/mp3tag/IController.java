package mp3tag;

/**
 * The main window
 */
public interface IController {
    /**
     * The ready-made save formats for song files
     */
    String[] SAVE_FORMATES = {"$artist - $song", "$song - $artist", "$artist - $album - $song", "$track - $song"};
}
