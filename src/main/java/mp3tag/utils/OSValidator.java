package mp3tag.utils;

/**
 * Tells on which operating system the program runs
 */
public class OSValidator {
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS.contains("win");
    }
}
