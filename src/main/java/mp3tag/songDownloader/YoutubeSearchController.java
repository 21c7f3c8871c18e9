/*
 * Gets video data by running the downloader executable from the tools folder with JSON-dump
 * arguments and parsing its standard output. searchSongInformation turns one link into a
 * VideoInformation, and searchYoutubeVideo turns a query into at most ten SongSearchObjects. Both
 * go through runDownloader, which returns null on any failure, so callers get null or an empty
 * list rather than an exception. Suggestions for typed text are read separately, as a JSON array
 * over HTTP, and any error there is logged and gives an empty list.
 */
package mp3tag.songDownloader;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mp3tag.JsonRequestHandler;
import mp3tag.utils.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks videos up and searches them with the downloader in the tools folder (yt-dlp preferred)
 */
public class YoutubeSearchController {
    private static final Logger LOGGER = LogManager.getLogger(YoutubeSearchController.class);
    private static final String AUTOCOMPLETE_URL = "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=";

    /**
     * @param link video or playlist link
     * @return the video's information, or null for a link of no known source or a video the
     * downloader does not know
     */
    public VideoInformation searchSongInformation(String link) {
        // The link is classified first, so a link with no known source returns null before any
        // process is started.
        VideoSource videoSource = YoutubeDownloader.getVideoSource(link);
        if (videoSource == VideoSource.NONE) {
            return null;
        }
        // --flat-playlist lists a playlist's entries without looking each one up. --no-playlist
        // makes a link that names both a video and a playlist stand for the video alone.
        JSONObject video = runDownloader("--dump-single-json", "--flat-playlist", "--no-playlist", link);
        if (video == null) {
            return null;
        }
        // The duration comes in seconds, possibly with a fraction, and is turned into
        // milliseconds: 245.0 gives 245000. A missing duration gives 0, and missing text fields
        // give empty strings through optString.
        return new VideoInformation(link, video.optString("title"), video.optString("uploader"), video.optString("description"), (long) (video.optDouble("duration", 0) * 1000), videoSource);
    }

    /**
     * @return the first ten videos the video site finds for the query
     */
    public List<SongSearchObject> searchYoutubeVideo(String query) {
        List<SongSearchObject> results = new ArrayList<>();
        // ytsearch10: asks the downloader for the first ten search results, and --flat-playlist
        // keeps it from looking each result up in full. Only the fields of the flat entries are
        // therefore available below.
        JSONObject search = runDownloader("--dump-single-json", "--flat-playlist", "ytsearch10:" + query);
        if (search != null) {
            JSONArray entries = search.optJSONArray("entries");
            for (int i = 0; entries != null && i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONArray thumbnails = entry.optJSONArray("thumbnails");
                // The last element of the thumbnails array is used when that array has entries;
                // otherwise the single thumbnail field is used. With neither, the URL is null, and
                // SongSearchObject then gives no image.
                String thumbnail = thumbnails != null && !thumbnails.isEmpty() ? thumbnails.getJSONObject(thumbnails.length() - 1).optString("url", null) : entry.optString("thumbnail", null);
                // getString makes id required: an entry without it throws JSONException, which is
                // not caught in this method. The length reaches formatTime in milliseconds, for
                // example 245000 for a duration of 245.0.
                results.add(new SongSearchObject(entry.getString("id"), entry.optString("title"), entry.optString("description"), SongDownloaderDialog.formatTime((long) (entry.optDouble("duration", 0) * 1000)), thumbnail));
            }
        }
        return results;
    }

    /**
     * @return the video site's suggestions for the typed text, empty when they cannot be read
     */
    public List<String> youtubeAutocompleteList(String text) {
        List<String> suggestions = new ArrayList<>();
        try {
            // The text is URL-encoded as UTF-8 so spaces and symbols survive in the query. The
            // answer is an array whose second element holds the suggestion strings.
            JSONArray answer = new JsonRequestHandler().readJsonArrayFromUrl(AUTOCOMPLETE_URL + URLEncoder.encode(text, StandardCharsets.UTF_8));
            answer.getJSONArray(1).forEach(suggestion -> suggestions.add(suggestion.toString()));
        } catch (Exception e) {
            LOGGER.error("Cannot read suggestions for " + text, e);
        }
        return suggestions;
    }

    /**
     * @return the downloader's JSON answer, or null when it fails or is missing
     */
    private JSONObject runDownloader(String... arguments) {
        try {
            // Creates the tools folder if it is missing and looks up both downloader files in it.
            // Asking for yt-dlp falls back to the other file when only that one exists, and gives
            // null when neither exists.
            Path directory = FileUtils.createMp3TagsForTracksFilesDirectory();
            YoutubeDLFile youtubeDLFile = new YoutubeDLFile(directory.resolve(FileUtils.YOUTUBE_DL_EXE), directory.resolve(FileUtils.YOUTUBE_DLP_EXE));
            youtubeDLFile.setDefaultDownloader("yt-dlp");
            if (youtubeDLFile.getDefaultDownload() == null) {
                return null;
            }
            List<String> command = new ArrayList<>(List.of(youtubeDLFile.getDefaultDownload().toAbsolutePath().toString()));
            command.addAll(List.of(arguments));
            // Standard error is discarded, so its warnings cannot fill an unread pipe and stall
            // the process. Only standard output is parsed.
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All output is read before waitFor. Otherwise the process could block on a full
            // output pipe while this thread waits for it to end.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit or empty output counts as no video found, and is logged at info
            // level rather than as an error.
            if (process.waitFor() != 0 || output.isBlank()) {
                LOGGER.info(() -> "No video found for " + command);
                return null;
            }
            // Output that is not a JSON object makes the constructor throw, and the catch below
            // turns that into null.
            return new JSONObject(output);
        } catch (Exception e) {
            LOGGER.error("Cannot run youtube downloader", e);
            return null;
        }
    }
}
