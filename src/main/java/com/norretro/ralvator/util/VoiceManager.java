/*
 * Plays one-shot sounds, each with a fresh MediaPlayer, only when SwitchConfig.readMute(context)
 * returns true. The player is released when playback completes, and afterComplete is called after
 * that. When no sound plays, the listener is never called. bootupVoice starts playback on the
 * calling thread, while clickVoice and shotVoice create the player on a new thread.
 */
package com.norretro.ralvator.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.opcom.carev2.R;
import com.norretro.ralvator.views.SwitchConfig;

public class VoiceManager {
    public VoiceManager() {
    }

    public static void bootupVoice(final Context context, final ActionListeners listeners) {
        if (SwitchConfig.readMute(context)) {
            final MediaPlayer mp = MediaPlayer.create(context, R.raw.opcomlinklogo);
            mp.start();
            // Releasing inside the completion callback ensures the player is not freed while it is
            // still playing.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    if (listeners != null) {
                        listeners.afterComplete();
                    }
                }
            });
        }

    }

    public static void clickVoice(final Context context, final ActionListeners listeners) {
        (new Thread(new Runnable() {
            public void run() {
                if (SwitchConfig.readMute(context)) {
                    final MediaPlayer mp = MediaPlayer.create(context, R.raw.click);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {

                            // Only clickVoice stops the player before releasing it.
                            mp.stop();
                            mp.release();
                            if (listeners != null) {
                                listeners.afterComplete();
                            }
                        }
                    });
                }

            }
        })).start();
    }

    public static void shotVoice(final Context context, final ActionListeners listeners) {
        (new Thread(new Runnable() {
            public void run() {
                if (SwitchConfig.readMute(context)) {
                    final MediaPlayer mp = MediaPlayer.create(context, R.raw.shutter);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {

                            mp.release();
                            if (listeners != null) {
                                listeners.afterComplete();
                            }
                        }
                    });
                }

            }
        })).start();
    }

    public interface ActionListeners {
        void afterComplete();
    }

}
