package com.mivorio.dev585695.app741770;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset or its cached download) into the shared sounds folder of the media store and makes it the
 * default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String P = "com.mivorio.dev585695.app741770.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try {
			if (item != null && !item.type.isLiveStream()) {
				InputStream in = open(item, folder);
				if (in != null) {
					Uri sound = store(in, item, type);
					if (sound != null) {
						RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
						result = "RINGTONE_SET";
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/** The bundled file, or the downloaded one; null for a remote track that is not downloaded. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder + "/" + item.uri);
		}
		File downloaded = AudioCacheMap.downloadedFile(item.uri);
		return downloaded != null ? new FileInputStream(downloaded) : null;
	}

	/**
	 * Copies the sound into the shared folder of its kind and registers it with the media store:
	 * from Android 10 on through the store itself, before that as a file in that folder.
	 */
	private Uri store(InputStream in, AudioItem item, int soundType) throws IOException {
		String directory = soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: soundType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri sound;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = sound != null ? getContentResolver().openOutputStream(sound) : null;
		} else {
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			folder.mkdirs();
			File file = new File(folder, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		try {
			byte[] buffer = new byte[16384];
			for (int n = in.read(buffer); n != -1 && out != null; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
		return sound;
	}
}
