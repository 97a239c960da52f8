package org.cyvaro.avigenie;

import android.media.MediaPlayer;

/**
 * Frees a sound's player once it has played.
 */
final class SoundReleaseListener implements MediaPlayer.OnCompletionListener {

	@Override
	public final void onCompletion(MediaPlayer player) {
		// Each sound gets its own player, so releasing here frees it.
		player.release();
	}

}
