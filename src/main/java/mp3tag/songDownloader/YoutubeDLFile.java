package mp3tag.songDownloader;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public class YoutubeDLFile {
	private final Path youtubeDlFile;
	private final Path youtubeDlpFile;
	/**
	 * Stays null until setDefaultDownloader finds an existing file.
	 */
	private Path defaultDownloader;
	
	/**
	 * Konstruktor
	 * 
	 * @param youtubeDlFile  YoutubeDL Pfad
	 * @param youtubeDlpFile YoutubeDLP Pfad
	 */
	public YoutubeDLFile(Path youtubeDlFile, Path youtubeDlpFile) {
		super();
		this.youtubeDlFile = youtubeDlFile;
		this.youtubeDlpFile = youtubeDlpFile;
	}
	/**
	 * Gibt den Pfad der YoutubeDL Datei zurück.
	 * @return {@link Path} der YoutubeDL Datei
	 */
	public Path getYoutubeDlFile() {
		return youtubeDlFile;
	}

	/**
	 * Gibt zurück ob mindestens eine Downloaddatei existiert
	 * 
	 * @return {@code true} wenn youtube-dl oder yt-dlp existiert
	 */
	public boolean fileExist() {
		// With NOFOLLOW_LINKS, a symbolic link counts as present even if its target is missing.
		return Files.exists(youtubeDlFile, LinkOption.NOFOLLOW_LINKS) || Files.exists(youtubeDlpFile, LinkOption.NOFOLLOW_LINKS);
	}

	public Path getYoutubeDlpFile() {
		return youtubeDlpFile;
	}

	public Path getDefaultDownload() {
		return defaultDownloader;
	}

	/**
	 * Setzt den zu nutzenden Downloder
	 * @param downloader
	 * 					 Der String kann die Werte yt-dlp oder yt-dl annehmen
	 * @throws FileNotFoundException 
	 */
	public void setDefaultDownloader(String downloader) throws FileNotFoundException {
		// The requested downloader is used only if its file exists. Otherwise yt-dlp is preferred
		// over youtube-dl. If neither exists, the previous value (possibly null) is kept. A null
		// argument throws NullPointerException.
		if(downloader.equals("yt-dlp")&& Files.exists(youtubeDlpFile)) {
			defaultDownloader = youtubeDlpFile;
		}else if(downloader.equals("yt-dl") && Files.exists(youtubeDlFile)) {
			defaultDownloader = youtubeDlFile;
		}else {
			if(Files.exists(youtubeDlpFile)) {
				defaultDownloader = youtubeDlpFile;
			}else if(Files.exists(youtubeDlFile)) {
				defaultDownloader = youtubeDlFile;
			}
		}
	}
	
}
