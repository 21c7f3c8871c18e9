/*
 * Keeps the settings in one lazily created singleton, loaded once from settings.properties in the
 * working directory and written back in full on every change. It can also pull the settings
 * synchronized for the signed-in user from the REST server and store each one locally, or push
 * every local setting to it. A missing or unreadable file starts with no settings; read and write
 * failures are only logged.
 */
package mp3tag.property;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import mp3tag.JsonRequestHandler;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.json.JSONObject;

/**
 * Settings kept in a .properties file in the working directory
 */
public class PropertyFileHandler implements IPropertyHandler {
    private static final String SETTINGS_URL = "https://rest.tagtool.example/api/v1/user/settings";
    private static PropertyFileHandler instance;
    private final Path file = Paths.get("settings.properties");
    private final Properties properties = new Properties();

    private PropertyFileHandler() {
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Cannot read settings from " + file.toAbsolutePath(), e);
            }
        }
    }

    public static synchronized PropertyFileHandler getInstance() {
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // Each call rewrites the whole file from memory; synchronized keeps two callers from
        // writing it at once.
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            logger.error("Cannot write settings to " + file.toAbsolutePath(), e);
        }
    }

    @Override
    public void loadSyncedProperties() {
        try {
            JSONObject settings = new JsonRequestHandler().readJsonFromUrl(SETTINGS_URL + "/" + getUserId()).getJSONObject("settings");
            // Each key goes through setProperty, so the file is rewritten once per key; a value
            // that is not a string throws inside the loop, and keys stored before it stay in
            // place.
            settings.keySet().forEach(key -> setProperty(key, settings.getString(key)));
        } catch (Exception e) {
            logger.error("Cannot load synchronized settings", e);
        }
    }

    @Override
    public void saveSettingsOnline() {
        JSONObject params = new JSONObject();
        params.put("user_id", getUserId());
        // Every stored key is sent inside "settings", next to the user id.
        params.put("settings", new JSONObject(properties));
        try {
            new PostHandler(SETTINGS_URL).sendJSONPost(params);
        } catch (Exception e) {
            logger.error("Cannot save settings online", e);
        }
    }

    @Override
    public boolean isDeveloper() {
        // True only for "true" in any letter case; unset (null) and every other value give false.
        return Boolean.parseBoolean(getProperty("developer"));
    }

    private int getUserId() {
        // With no signed-in user, the id of UserData.EmptyUser() is used.
        return UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId();
    }
}
