/*
 * Plays one audio clip at a time through a single shared instance. play stops any current clip,
 * then prepares the new one asynchronously. Outcomes reach the listener passed with that clip:
 * onStart once prepared, onStop on stop or completion, onError on failure. release clears the
 * stored listener, so each clip reports at most one end event.
 */
package audio;

import android.media.MediaPlayer;

/**
 * 语音播放: 用系统的MediaPlayer播放本地文件或网络地址, 同一时间只播放一条
 */
public class AudioPlayer {

    private static AudioPlayer instance;
    private MediaPlayer player;
    private AudioPlaybackListener listener;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * 播放url, 正在播放的那条先停止(其监听收到onStop)
     */
    public void play(String url, final AudioPlaybackListener playbackListener) {
        // Stopping first gives the previous listener its onStop before the new listener is stored.
        stop();
        listener = playbackListener;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                // This calls the listener captured for this clip, not the field, so it reaches the
                // right caller even after the field changes.
                playbackListener.onStart();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion goes through stop, so the listener hears onStop.
                stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and send a second event.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        // The listener is read before release clears it; otherwise the notification would be lost.
        AudioPlaybackListener stopped = listener;
        release();
        if (stopped != null) {
            stopped.onStop();
        }
    }

    private void fail() {
        AudioPlaybackListener failed = listener;
        release();
        if (failed != null) {
            failed.onError();
        }
    }

    private void release() {
        // Clearing the listener first makes a second stop or fail a no-op for callers.
        listener = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public interface AudioPlaybackListener {
        void onStart();

        void onStop();

        void onError();
    }
}
