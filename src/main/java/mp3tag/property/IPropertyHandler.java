package mp3tag.property;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes the program's settings
 */
public interface IPropertyHandler {
    Logger logger = LogManager.getLogger(IPropertyHandler.class);
    /**
     * Stands for a date that has never been set, pattern yyyy-MM-dd HH:mm:ss
     */
    String DEFAULT_DATE = "2000-01-01 00:00:00";

    /**
     * @return the stored value or null when unset
     */
    String getProperty(String key);

    String getProperty(String key, String defaultValue);

    /**
     * Stores the value at once; null removes the key
     */
    void setProperty(String key, String value);

    /**
     * Stores the settings that the signed-in user synchronized to the server
     */
    void loadSyncedProperties();

    /**
     * Uploads all stored settings for the signed-in user
     */
    void saveSettingsOnline();

    boolean isDeveloper();
}
