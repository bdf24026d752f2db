package com.allefen.dilbar;

/**
 * Tags read from an audio file (asset or remote) for the track info dialog. A field is null where
 * the file has no such tag.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;
	final String genre;

	/**
	 * Any argument may be null; each is stored as given.
	 */
	TrackInfo(String artist, String album, String year, String genre) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}
}
