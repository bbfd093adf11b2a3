package com.mivorio.dev585695.app741770;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title;
	public String description;
	/** The asset file name, or the URL of a remote file or stream. */
	public String uri;
	public TrackType type;
	/** The tags of the track, where known. */
	public String artist, album, year;

	public AudioItem(String title, String description, String uri, TrackType type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A sentinel that is the same track as no row. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	/** A remote file, not a live stream, can be downloaded. */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && type == other.type;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
