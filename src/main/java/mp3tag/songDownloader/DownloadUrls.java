/*
 * Holds the release-page addresses for the ffmpeg, youtube-dl and yt-dlp binaries as immutable
 * strings. They are either the public defaults or values passed in by the caller, and the getters
 * simply hand them back.
 */
package mp3tag.songDownloader;

/**
 * Represents the urls of different binaries
 */
public class DownloadUrls {

	public static final String DEFAULT_FFMPEG_URL = "https://github.com/BtbN/FFmpeg-Builds/releases";
	public static final String DEFAULT_YOUTUBE_DL_URL = "https://github.com/ytdl-org/youtube-dl/releases";
	public static final String DEFAULT_YOUTUBE_DLP_URL = "https://github.com/yt-dlp/yt-dlp/releases";
	private final String ffmpegUrl;
	private final String youtubeDlUrl;
	private final String youtubeDlpUrl;

	public DownloadUrls() {
		ffmpegUrl = DEFAULT_FFMPEG_URL;
		youtubeDlUrl = DEFAULT_YOUTUBE_DL_URL;
		youtubeDlpUrl = DEFAULT_YOUTUBE_DLP_URL;

	}

	/**
	 * Arguments are stored as given with no checks, so a null passed here comes back unchanged
	 * from the matching getter.
	 */
	public DownloadUrls(String ffmpegUrl, String youtubeDlUrl, String youtubeDlpUrl) {
		this.ffmpegUrl = ffmpegUrl;
		this.youtubeDlUrl = youtubeDlUrl;
		this.youtubeDlpUrl = youtubeDlpUrl;
	}
	public String getFfmpegUrl() {
		return ffmpegUrl;
	}
	public String getYoutubeDlUrl() {
		return youtubeDlUrl;
	}
	public String getYoutubeDlpUrl() {
		return youtubeDlpUrl;
	}

}
