/*
 * Wraps android.media.MediaPlayer so that callbacks receive this wrapper instead of the platform
 * player, and draws the video onto a TextureView's surface. The caller attaches a TextureView
 * whose SurfaceTexture already exists, and setDataSource then starts asynchronous preparation.
 * After the prepared callback fires, restart begins playback. The platform's video-rendering-start
 * info event is turned into the completion callback.
 */
package com.syvitor.smarthome.home.views;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * 摄像头视频流播放器: 用系统的MediaPlayer把流画到TextureView上.
 * setDataSource后开始准备, 准备好回调onPrepared, 之后restart开始播放; 第一帧画面出来即加载完成,
 * 回调onCompletion.
 */
public class MediaPlayer {

    private final Context context;
    private final android.media.MediaPlayer player;
    private TextureView textureView;
    private Surface surface;
    /**
     * The info and completion listeners are kept in fields because a single platform info
     * listener, installed in the constructor, serves both.
     */
    private OnInfoListener infoListener;
    private OnCompletionListener completionListener;

    public MediaPlayer(Context context) {
        this.context = context;
        player = new android.media.MediaPlayer();
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // On the rendering-start event the completion listener runs first, and the info
                // listener is still called after it.
                if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && completionListener != null) {
                    completionListener.onCompletion(MediaPlayer.this, what);
                }
                // Returning false when no info listener is set tells the platform the event was
                // not handled.
                return infoListener != null && infoListener.onInfo(MediaPlayer.this, what, extra);
            }
        });
    }

    /**
     * The listener must be non-null, since it is called without a check when the platform reports
     * that preparation is done.
     */
    public void setOnPreparedListener(final OnPreparedListener listener) {
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // The listener's result goes back to the platform as its answer to whether the
                // error was handled.
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * 系统播放器按视频流本身的大小解码, 画面再由TextureView缩放, 这里无需设置
     */
    public void setVideoSize(int width, int height) {
    }

    /**
     * 画面缓冲区的大小
     */
    public void setDisplaySize(int width, int height) {
        // Does nothing until a TextureView with a ready SurfaceTexture is attached, and ignores
        // non-positive sizes.
        SurfaceTexture texture = textureView == null ? null : textureView.getSurfaceTexture();
        if (texture != null && width > 0 && height > 0) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    public void setTextureView(TextureView view) {
        textureView = view;
        // If the SurfaceTexture is not available yet, no Surface is created and the player gets no
        // output, so the view should be attached after its texture exists.
        SurfaceTexture texture = view.getSurfaceTexture();
        if (texture != null) {
            surface = new Surface(texture);
            player.setSurface(surface);
        }
    }

    /**
     * 设置流地址并开始准备
     */
    public void setDataSource(String path) throws IOException {
        // prepareAsync returns at once, and preparation finishes through the prepared callback,
        // after which restart may be called.
        player.setDataSource(context, Uri.parse(path));
        player.prepareAsync();
    }

    /**
     * 从头开始播放
     */
    public void restart() {
        player.start();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public void stop() {
        player.stop();
    }

    /**
     * The player is released before the Surface it draws into; under the platform contract the
     * player cannot be used after release.
     */
    public void release() {
        player.release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer player, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        default void onSeekComplete(MediaPlayer player) {
        }
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer player, int what, int extra);
    }

    /**
     * 加载完成(第一帧画面已出来), mode为标志加载完成的信息码
     */
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer player, int mode);
    }
}
