package mp3tag.utils.exception;

/**
 * A file or directory needed by the program could not be created
 */
public class FileCreationException extends Exception {

    public FileCreationException(String message) {
        super(message);
    }

    public FileCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
