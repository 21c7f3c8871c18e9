/*
 * Holds one release-note entry with its version, type and text in English and German. Only the two
 * texts have getters, so version and type are stored but never read in this class.
 */
package mp3tag.versionhandler;

/**
 * One entry of a release's notes
 */
public class ChangelogResponse {
    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {
        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
