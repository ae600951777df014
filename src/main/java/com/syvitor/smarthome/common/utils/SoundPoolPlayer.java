/*
 * Loads one bundled raw sound into a SoundPool and plays it once loading finishes, so each call to
 * loadSound both loads and plays the sound.
 */
package com.syvitor.smarthome.common.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.syvitor.smarthome.R;

public class SoundPoolPlayer {

    private Context  context;
    private SoundPool soundPool;
    private int      playSound;

    public SoundPoolPlayer(Context ctx) {
        context   = ctx;
        // At most one stream plays at a time, on the music audio stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
    }

    public void loadSound() {
        playSound = soundPool.load(context, R.raw.sound, 1);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays at full volume on both channels with priority 0, no looping and normal
                // rate.
                soundPool.play(playSound, 1, 1, 0, 0, 1);
            }
        });
    }

}
