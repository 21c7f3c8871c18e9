package mp3tag.versionhandler;

/**
 * The newest release the server knows
 */
public class VersionResponse {
    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
