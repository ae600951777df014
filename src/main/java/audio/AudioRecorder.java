/*
 * Records microphone audio as AAC in an MPEG-4 container into the given file and reports loudness
 * to the handler while recording. start opens the file, configures and starts MediaRecorder, then
 * begins a repeating volume task. stop ends the recording, and release cancels the task and frees
 * the recorder and stream. Both stop and release tolerate being called when nothing is recording.
 */
package audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音: 用系统的MediaRecorder把麦克风的声音录进文件, 录音期间每100毫秒把音量发给handler
 * (what = 1, arg1 = 0..800, 满音量为800)
 */
public class AudioRecorder {

    private final File file;
    private final Handler handler;
    private MediaRecorder recorder;
    private FileOutputStream output;

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder != null) {
                // getMaxAmplitude returns 0 to 32767 and is scaled to 0 to 800. For example, 16384
                // × 800 / 32767 = 400. The task repeats itself only while the recorder is
                // non-null.
                Message.obtain(handler, 1, recorder.getMaxAmplitude() * 800 / 32767, 0).sendToTarget();
                handler.postDelayed(this, 100);
            }
        }
    };

    public AudioRecorder(File file, Handler handler) {
        this.file = file;
        this.handler = handler;
    }

    public void start() throws IOException {
        // 录音写入已打开的文件, 文件在开始录音时就已存在
        output = new FileOutputStream(file);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The recorder writes through the stream's file descriptor, so the stream must stay open
        // until release.
        recorder.setOutputFile(output.getFD());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // On a failed prepare or start, resources are freed before the exception is rethrown
            // to the caller.
            release();
            throw e;
        }
        // Volume polling begins only after recording has started.
        handler.post(volumeTask);
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // 录音时间太短时没有录到数据
                e.printStackTrace();
            }
        }
        release();
    }

    private void release() {
        // Removing the callback first stops polling, even if volumeTask is queued.
        handler.removeCallbacks(volumeTask);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
