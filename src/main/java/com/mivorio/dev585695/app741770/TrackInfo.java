package com.mivorio.dev585695.app741770;

/** The tags of one audio file. */
public class TrackInfo
{
	public String title, artist, album, year;
	public String description = "";
}
