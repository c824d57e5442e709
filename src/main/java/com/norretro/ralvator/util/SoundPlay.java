/*
 * Preloads three sound clips into a SoundPool on the system stream and plays one per method. play
 * uses ids 1 to 3, matching the load order in the constructor, at full volume, with no loop and at
 * normal rate.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.opcom.carev2.R;

public class SoundPlay {

	private SoundPool mSoundPool;

	public SoundPlay(Context appContext) {
		mSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 5);

		mSoundPool.load(appContext, R.raw.videorecord, 1);
		mSoundPool.load(appContext, R.raw.videostop, 2);
		mSoundPool.load(appContext, R.raw.shutter, 3);
	}

	public void playShutter() {
		mSoundPool.play(3, 1, 1, 3, 0, 1);
	}

	public void playRecStart() {
		mSoundPool.play(1, 1, 1, 1, 0, 1);
	}

	public void playRecStop() {
		mSoundPool.play(2, 1, 1, 2, 0, 1);
	}
}
