/*
 * Checks PropertyFileHandler against settings.properties in the working directory. setProperty
 * writes to the file at once, and a null value removes the key from both memory and file.
 * isDeveloper is true only for a stored value of true.
 */
package mp3tag.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertyFileHandlerTest {
    private final PropertyFileHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * Reloads the file from disk on each call, so assertions see what was actually written rather
     * than what the handler holds in memory.
     */
    private Properties storedFile() throws Exception {
        Properties stored = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get("settings.properties"))) {
            stored.load(reader);
        }
        return stored;
    }

    @Test
    void valuesAreWrittenAtOnceAndNullRemovesTheKey() throws Exception {
        propertyHandler.setProperty("testKey", "a value");
        assertEquals("a value", storedFile().getProperty("testKey"));

        propertyHandler.setProperty("testKey", null);
        assertNull(propertyHandler.getProperty("testKey"));
        assertEquals("default", propertyHandler.getProperty("testKey", "default"));
        assertFalse(storedFile().containsKey("testKey"));
    }

    @Test
    void onlyAStoredTrueMakesADeveloper() {
        // The key is cleared both before and after, because the handler is a singleton shared with
        // every other test in the same JVM.
        propertyHandler.setProperty("developer", null);
        assertFalse(propertyHandler.isDeveloper());
        propertyHandler.setProperty("developer", "true");
        assertTrue(propertyHandler.isDeveloper());
        propertyHandler.setProperty("developer", null);
    }
}
