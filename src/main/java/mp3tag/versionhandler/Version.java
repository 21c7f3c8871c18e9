/*
 * Wraps a dotted version string and orders versions part by part as integers.
 */
package mp3tag.versionhandler;

/**
 * A dotted version number such as 5.1.0; missing parts count as 0
 */
public class Version implements Comparable<Version> {
    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    @Override
    public int compareTo(Version other) {
        // Parts are compared left to right as numbers, and the shorter version is padded with
        // zeros. So 5.1 against 5.1.0 gives 0, and 5.10 against 5.9 gives 1, because 10 > 9. A
        // part that is not a number makes Integer.parseInt throw NumberFormatException.
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }
}
