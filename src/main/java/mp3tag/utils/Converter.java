/*
 * Two static maps from save-format placeholder names to the labels shown for them; the second
 * holds the extra ID3v2 fields. LinkedHashMap keeps insertion order, so anything iterating them
 * sees the placeholders in the order they are put in below.
 */
package mp3tag.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The placeholders of a save format, such as "$artist - $song", and what each stands for
 */
public class Converter {
    /**
     * Public and mutable; both maps are filled once, when the class is loaded.
     */
    public static Map<String, String> velocityParameter = new LinkedHashMap<>();
    public static Map<String, String> velocityParameterID3V2 = new LinkedHashMap<>();

    static {
        velocityParameter.put("artist", "Artist");
        velocityParameter.put("song", "Title");
        velocityParameter.put("album", "Album");
        velocityParameter.put("track", "Track number");
        velocityParameter.put("year", "Year");
        velocityParameter.put("genre", "Genre");

        velocityParameterID3V2.put("albumArtist", "Album artist");
        velocityParameterID3V2.put("composer", "Composer");
        velocityParameterID3V2.put("disc", "Disc number");
        velocityParameterID3V2.put("publisher", "Publisher");
    }
}
