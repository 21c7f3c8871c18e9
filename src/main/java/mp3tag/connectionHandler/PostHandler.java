/*
 * Sends one JSON object as a UTF-8 POST body to a fixed URL and turns any status outside 2xx into
 * an IOException.
 */
package mp3tag.connectionHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts JSON to the program's REST server
 */
public class PostHandler {
    private final String url;

    public PostHandler(String url) {
        this.url = url;
    }

    /**
     * @throws IOException when the server does not answer with 2xx
     */
    public void sendJSONPost(JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setDoOutput(true);
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode completes the request and reads the status; the connection is dropped
        // before the check, so a 404 or 500 still frees it before the throw.
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("POST " + url + " answered " + responseCode);
        }
    }
}
