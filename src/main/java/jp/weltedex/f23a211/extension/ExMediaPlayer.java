/*
 * A MediaPlayer that loops one URL, and that restarts after a pause only if the pause stopped it.
 */
package jp.weltedex.f23a211.extension;

import android.media.MediaPlayer;

// Looping music; pause() and resumeMusic() come with every pause and resume, with or without music.
public class ExMediaPlayer extends MediaPlayer {

	private boolean mPaused;

	public void startMusic(String url) {
		try {
			reset();
			setDataSource(url);
			setLooping(true);
			prepare();
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void pause() {
		// Remembers whether music was playing, so resumeMusic starts only what this pause stopped;
		// with no music it stays false.
		mPaused = isPlaying();
		if (mPaused) {
			super.pause();
		}
	}

	public void resumeMusic() {
		if (mPaused) {
			mPaused = false;
			start();
		}
	}

	public void stopMusic() {
		release();
	}
}
