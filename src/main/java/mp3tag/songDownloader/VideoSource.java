/*
 * The kinds of link the downloader recognises; NONE marks a link with no known source.
 */
package mp3tag.songDownloader;

public enum VideoSource {
    YOUTUBE, YOUTUBE_PLAYLIST, SOUNDCLOUD, VIMEO, NONE
}
