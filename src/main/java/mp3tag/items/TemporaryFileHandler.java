package mp3tag.items;

import java.util.regex.Matcher;

import mp3tag.property.PropertyFileHandler;

/**
 * Helpers for names of files the program writes
 */
public class TemporaryFileHandler {
    private static final String NOT_ALLOWED_CHARACTERS = "[\\\\/:*?\"<>|]";

    /**
     * Replaces each character that is not allowed in a file name with the stored
     * "filenameReplacementCharacter" ("_" when unset)
     */
    public static String cleanFilenameString(String filename) {
        String replacement = PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter", "_");
        return filename.replaceAll(NOT_ALLOWED_CHARACTERS, Matcher.quoteReplacement(replacement));
    }
}
