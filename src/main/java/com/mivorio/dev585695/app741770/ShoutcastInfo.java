package com.mivorio.dev585695.app741770;

/** A stream server's status: its listeners, bitrate and the song it plays. */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** 0 when the stream is offline. */
	public int status;
	public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	private String songTitle = "";

	/** "No stream data", compared by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses a SHOUTcast status page (7.html): CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
	 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE in its body. Null when it is not one.
	 */
	static ShoutcastInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields.length == 7 ? fields[6].trim() : "";
		return info;
	}

	/** The song playing now; "" when unknown. */
	public String getSongTitle() {
		return songTitle;
	}
}
