package com.allefen.dilbar;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The fields are read by the screens and written by the playlist
 * expander and the playlist file; the item travels in bundles and intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of an entry, named by the strings of the R.array.Audio4178NN_track_types arrays
	 * ("asset", "remote", "stream", "m3u", "rss"; case is ignored).
	 */
	public enum Type {
		/** A file under the playlist folder in the APK assets. */
		ASSET,
		/** A downloadable audio file at an http(s) URL. */
		REMOTE,
		/** A live SHOUTcast/Icecast stream URL. */
		STREAM,
		/** Expandable: an M3U playlist at a URL, each entry a remote track. */
		M3U,
		/** Expandable: a podcast RSS feed at a URL, each enclosure a remote track. */
		RSS;

		/**
		 * True only for STREAM.
		 */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** True for the kinds that are fetched and split into tracks when a playlist is expanded. */
		boolean isExpandable() {
			return this == M3U || this == RSS;
		}

		/**
		 * The kind named by a track_types entry. An unknown or missing name is tolerated: an
		 * http(s) URI is taken as a remote file, anything else as an asset.
		 */
		static Type fromString(String name, String uri) {
			if (name != null) {
				try {
					// Trimmed and upper-cased with Locale.ROOT, so " m3u " gives M3U whatever the
					// device locale.
					return valueOf(name.trim().toUpperCase(Locale.ROOT));
				} catch (IllegalArgumentException e) {
					// fall through to the guess below
				}
			}
			return isHttpUri(uri) ? REMOTE : ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	AudioItem() {
	}

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A stand-in for "no track": it is the same as no other item (not even another empty item),
	 * and is neither an asset, downloadable nor shareable.
	 */
	public static AudioItem empty() {
		// The empty URI makes isSameAs false for it, and isHttpUri false, so it is neither
		// downloadable nor shareable.
		return new AudioItem("", "", null, Type.REMOTE);
	}

	/**
	 * True when the other item is the same track: the same non-empty URI, kind and title.
	 * Items that only share a URI are told apart here; Playlist.indexOf(String) matches on the URI
	 * alone.
	 */
	public boolean isSameAs(AudioItem other) {
		// Two null titles count as equal; a null title never equals a non-null one.
		return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri)
				&& type == other.type && (title == null ? other.title == null : title.equals(other.title));
	}

	/** Null-safe isSameAs: two nulls, or the same object, are the same. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null and a non-null item are never the same.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** True when the item is a file in the APK assets, under the playlist's folder. */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True when the item is an audio file that can be downloaded over http(s) into the cache. */
	public boolean isDownloadable() {
		return type == Type.REMOTE && isHttpUri(uri);
	}

	/** True when the item's URI is an http(s) address worth sharing (not an asset). */
	public boolean isUrlShareable() {
		return type != Type.ASSET && isHttpUri(uri);
	}

	static boolean isHttpUri(String uri) {
		// The check ignores case and returns false for strings shorter than the prefix instead of
		// throwing.
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
				|| uri.regionMatches(true, 0, "https://", 0, 8));
	}

	// Parcelable

	private AudioItem(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them.
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		// The kind is carried by its constant name, so renaming a constant breaks reading parcels
		// written under the old name.
		type = typeName != null ? Type.valueOf(typeName) : null;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// A null kind is written as null and read back as null.
		out.writeString(type != null ? type.name() : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
