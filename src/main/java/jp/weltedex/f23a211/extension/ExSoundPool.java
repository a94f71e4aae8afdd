/*
 * Plays sound effects through a SoundPool. startSound turns the URL into a local path off the main
 * thread and then loads it, and the load callback stores the new id and plays it. play() replays
 * the last loaded sound.
 */
package jp.weltedex.f23a211.extension;

import android.media.SoundPool;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

// Sound effects, played once loaded; http(s) sounds are fetched once into the cache dir first.
public class ExSoundPool extends SoundPool implements SoundPool.OnLoadCompleteListener {

	/**
	 * Zero until a load succeeds; each later success replaces it.
	 */
	private int mSoundId;

	public ExSoundPool(int maxStreams, int streamType, int srcQuality) {
		super(maxStreams, streamType, srcQuality);
		setOnLoadCompleteListener(this);
	}

	public void startSound(String url) {
		new SoundTask().execute(url);
	}

	public void play() {
		play(mSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public void resumeSound() {
		autoResume();
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Status 0 means the load succeeded; a failed load leaves the previous sound in place.
		if (status == 0) {
			mSoundId = sampleId;
			play();
		}
	}

	// java.io.tmpdir is the app's cache dir on Android.
	private class SoundTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Paths that are not http(s) are loaded as they are, with no caching.
			if (!params[0].startsWith("http://") && !params[0].startsWith("https://")) {
				return params[0];
			}
			File file = null;
			try {
				// The URL-encoded URL names the cache file, so each URL is downloaded once and
				// reused on later calls.
				file = new File(System.getProperty("java.io.tmpdir"), URLEncoder.encode(params[0], "UTF-8"));
				if (!file.exists()) {
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(params[0]));
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						return null;
					}
					FileOutputStream out = new FileOutputStream(file);
					try {
						response.getEntity().writeTo(out);
					} finally {
						out.close();
					}
				}
				return file.getPath();
			} catch (Exception e) {
				// A partly written file is deleted so a later call downloads it again instead of
				// reusing it.
				if (file != null) {
					file.delete();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String path) {
			// Null means the download failed, so nothing is loaded or played.
			if (path != null) {
				load(path, 1);
			}
		}
	}
}
