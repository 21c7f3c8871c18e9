/*
 * Manages a working folder named mp3TagsForTracks_dl under the process's current directory. It
 * creates that folder, reports each bundled executable's expected path together with whether the
 * file is present, and copies classpath resources into the folder. The existence checks return the
 * path even when the file is missing, so a false flag can be followed by copyFileToDirectory into
 * the same folder.
 */
package mp3tag.utils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.util.Pair;

import mp3tag.utils.exception.FileCreationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class to handle all file operations needed for mp3TagsForTracks
 */
public class FileUtils {
	public static final String FFMPEG_EXE = "ffmpeg.exe";
	public static final String FFPROBE_EXE = "ffprobe.exe";
	public static final String YOUTUBE_DL_EXE = "youtube-dl.exe";
	public static final String YOUTUBE_DLP_EXE = "yt-dlp.exe";
	public static final String MP3_TAGS_FILES_DIRECTORY = "mp3TagsForTracks_dl";
	public static final String MP3_GAIN_EXE = "mp3gain.exe";
	private static final Logger LOGGER = LogManager.getLogger(FileUtils.class);

	@NotNull
	public static Path createMp3TagsForTracksFilesDirectory() throws FileCreationException {
		// Resolving an empty path to an absolute one gives the current working directory, so the
		// folder's location depends on where the program was launched.
		var path = Paths.get("").toAbsolutePath();
		var directory = Paths.get(path.toString(), FileUtils.MP3_TAGS_FILES_DIRECTORY);
		// The existence check avoids the FileAlreadyExistsException that createDirectory would
		// throw. Only the last path segment is created, and any IOException is rewrapped with the
		// target path.
		if (Files.notExists(directory)) {
			try {
				LOGGER.info(() -> "Create temporary directory to " + path);
				Files.createDirectory(directory);
			} catch (IOException e) {
				throw new FileCreationException("Cannot create directory " + directory, e);
			}
		}
		return directory;
	}
	
	public static Pair<Path, Boolean> ffmpegExist(Path directory) {
		var ffmpegFile = Paths.get(directory.toString(), FileUtils.FFMPEG_EXE);
		// With NOFOLLOW_LINKS, a symbolic link counts as present even if its target is gone.
		return new Pair<>(ffmpegFile, Files.exists(ffmpegFile, LinkOption.NOFOLLOW_LINKS));
	}

	public static Pair<Path, Boolean> ffprobeExist(Path directory) {
		var ffprobeFile = Paths.get(directory.toString(), FileUtils.FFPROBE_EXE);
		return new Pair<>(ffprobeFile, Files.exists(ffprobeFile, LinkOption.NOFOLLOW_LINKS));
	}

	public static Pair<Path, Boolean> mp3GainExist(Path directory) {
		var mp3Gain = Paths.get(directory.toString(), FileUtils.MP3_GAIN_EXE);
		return new Pair<>(mp3Gain, Files.exists(mp3Gain, LinkOption.NOFOLLOW_LINKS));
	}

	public static Path copyFileToDirectory(Path directory, String ressource, String fileName)
			throws IOException {
		var src = FileUtils.class.getClassLoader().getResource(ressource).openStream();
		var createdFile = Paths.get(directory.toAbsolutePath().toString(), fileName);

		LOGGER.info(() -> "Copy " + fileName + " file to temp directory");
		// try-with-resources closes the resource stream. An existing target file is left untouched
		// and its path is still returned, so repeated calls just return the same path.
		try (src) {
			Files.copy(src, createdFile);
		} catch (FileAlreadyExistsException e) {
			LOGGER.info(() -> "File " + fileName + " already in " + directory + ". Copy not necessary");
		}
		return createdFile;
	}
}
