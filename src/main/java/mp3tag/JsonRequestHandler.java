/*
 * Fetches a URL's body as UTF-8 text and parses it as one JSON object or array.
 */
package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads JSON from the program's REST server; requests go through the JVM's proxy settings
 */
public class JsonRequestHandler {

    public JSONObject readJsonFromUrl(String url) throws IOException {
        return new JSONObject(readUrl(url));
    }

    public JSONArray readJsonArrayFromUrl(String url) throws IOException {
        return new JSONArray(readUrl(url));
    }

    /**
     * Reads the whole body into memory; the stream closes even when reading fails, and parse
     * errors reach the callers as JSONException.
     */
    private String readUrl(String url) throws IOException {
        try (InputStream inputStream = new URL(url).openStream()) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
