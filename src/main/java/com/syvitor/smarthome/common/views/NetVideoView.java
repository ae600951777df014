/*
 * Renders network video from the app's MediaPlayer wrapper on a TextureView and letterboxes it to
 * a configurable aspect ratio, 19:9 by default. When the surface becomes available, the view
 * records its size, applies a transform that fits the frame into a centered band of that ratio and
 * signals onSurfaceReady. Callers then call setVideoPath or startPlayer, which releases any
 * previous player, builds a new one bound to this view, forwards its events to PlayStateListener
 * and sets the data source. mediaPlayer, the surface size and the ratio fields are shared by all
 * the layout methods. A touch becomes a click only when the finger moved 10 px or less.
 */
package com.syvitor.smarthome.common.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.syvitor.smarthome.home.views.MediaPlayer;

public class NetVideoView extends TextureView {

    private Context context;
    /**
     * This field is null before the first start and after stopPlayback or releasePlayer.
     * getCurrentPosition, adjustVideoLayout and resetTransform use it without a null check, so
     * they may only be called while a player exists.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnInfoListener infoListener;
    private PlayStateListener playStateListener;
    private boolean isBusy;
    private String videoPath;
    private View.OnClickListener clickListener;
    /**
     * count is incremented by each playNext restart and reset to 0 by stopPlayback; callers can
     * read or overwrite it through getCount and setCount.
     */
    private int count;
    private boolean isReleased;
    /**
     * The ratio is width:height of the displayed band; setScreen changes it, and it takes effect
     * at the next transform computation.
     */
    private int ratioWidth;
    private int ratioHeight;
    private int downX;
    private int downY;
    /**
     * The surface size is captured when the texture becomes available and stays 0 until then, so a
     * player started earlier receives 0x0 video and display sizes.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    public NetVideoView(Context ctx){
        super(ctx);
        context = ctx;
        mediaPlayer = null;
        isBusy = false;
        isReleased = false;
        count = 0;
        ratioWidth = 19;
        ratioHeight = 9;
        initSurfaceListener();
    }
    public NetVideoView(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
        context = ctx;
        mediaPlayer = null;
        isBusy = false;
        isReleased = false;
        count = 0;
        ratioWidth = 19;
        ratioHeight = 9;
        initSurfaceListener();
    }
    public NetVideoView(Context ctx, AttributeSet attrs, int defStyle){
        super(ctx, attrs, defStyle);
        context = ctx;
        mediaPlayer = null;
        isBusy = false;
        isReleased = false;
        count = 0;
        ratioWidth = 19;
        ratioHeight = 9;
        initSurfaceListener();
    }

    private void initSurfaceListener() {
        setDrawingCacheEnabled(false);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.e("--------", "----onSurfaceTextureAvailable----" + width + ":" + height);
                surfaceWidth = width;
                surfaceHeight = height;
                //按画面比例居中显示
                RectF vsize = new RectF(0, 0, width, height);
                // The band height is width*ratioHeight/ratioWidth in int arithmetic. For example,
                // a 1080x1920 surface at 19:9 gives 9720/19 = 511, topPos = (1920-511)/2 = 704,
                // and the video occupies rows 704 to 1215.
                int top = (int)(width * ratioHeight / ratioWidth + 0.5);
                int topPos = (height - top) / 2;
                RectF fsize = new RectF(0, topPos, width, topPos + top);
                Matrix scale = new Matrix();
                // FILL maps the whole view rectangle onto the band, squeezing the frame vertically
                // while keeping the full width.
                scale.setRectToRect(vsize, fsize, Matrix.ScaleToFit.FILL);
                NetVideoView.this.setTransform(scale);
                if(playStateListener != null)
                    playStateListener.onSurfaceReady();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                try{
                    if(mediaPlayer != null) {
                        if(mediaPlayer.isPlaying())
                            mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Returning false tells TextureView that the SurfaceTexture is not released here
                // and that its owner is responsible for releasing it.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.e("--------", "----onSurfaceTextureSizeChanged----" + width + ":" + height);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                Log.e("----surface----", "----onSurfaceTextureUpdated----");
            }
        });
    }

    /**
     * Parses a "W:H" string such as "16:9" into ratioWidth 16 and ratioHeight 9. Strings that do
     * not split into exactly two parts are ignored, and a non-numeric part throws
     * NumberFormatException. The new ratio is used only by later transforms.
     */
    public void setScreen(String ratio) {
        String[] rates = ratio.split(":");
        if (rates.length == 2) {
            // A ratio part of 0 makes the later int division in the transform code throw
            // ArithmeticException.
            ratioWidth = Integer.parseInt(rates[0]);
            ratioHeight = Integer.parseInt(rates[1]);
        }
    }

    public int getCount() {
        return count;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void setVideoPath(String path){
        videoPath = path;
        //每次切换的时候需要释放上一个MediaPlayer
        startPlayer();
    }

    /**
     * Used when the frame should fill the surface with width and height swapped: the source rect
     * is surfaceHeight x surfaceWidth and the band spans horizontally. resetTransform undoes this.
     */
    public void adjustVideoLayout(){
        //宽高互换后按画面比例居中显示
        RectF vsize = new RectF(0, 0, surfaceHeight, surfaceWidth);
        // For example, a 1080x1920 surface at 19:9 gives a band width of 1080*19/9 = 2280 and
        // topPos = (1920-2280)/2 = -180. The band therefore runs from x = -180 to 2100,
        // overflowing the view equally on both sides.
        int top = (int)(surfaceWidth * ratioWidth / ratioHeight + 0.5);
        int topPos = (surfaceHeight - top) / 2;
        RectF fsize = new RectF(topPos, 0, topPos + top, surfaceWidth);
        Matrix scale = new Matrix();
        scale.setRectToRect(vsize, fsize, Matrix.ScaleToFit.FILL);
        this.setTransform(scale);
        mediaPlayer.setVideoSize(surfaceHeight, surfaceWidth);
        mediaPlayer.setDisplaySize(surfaceHeight, surfaceWidth);
    }

    /**
     * The order of steps matters: the old player is released first, then a new one gets its
     * listeners, the surface sizes and this view before setDataSource. onPlayStarted fires before
     * the data source is set. Any exception is reported as onError with what = -1, and the player
     * passed there may be null if its construction threw.
     */
    public void startPlayer() {
        releasePlayer();
        try{
            mediaPlayer = new MediaPlayer(context);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    if (playStateListener != null)
                        playStateListener.onPrepared(player);
                }
            });
            // infoListener is read at this moment, so setOnInfoListener must be called before
            // startPlayer to reach the new player.
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {});
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if(playStateListener != null)
                        playStateListener.onError(mediaPlayer, what, extra);
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player, int mode) {
                    if(playStateListener != null)
                        playStateListener.onCompletion();
                }
            });
            mediaPlayer.setVideoSize(surfaceWidth, surfaceHeight);
            mediaPlayer.setDisplaySize(surfaceWidth, surfaceHeight);
            mediaPlayer.setTextureView(NetVideoView.this);
            if(playStateListener != null)
                playStateListener.onPlayStarted();
            mediaPlayer.setDataSource(videoPath);
            isBusy = false;
            isReleased = false;
        }catch(Exception e){
            e.printStackTrace();
            if(playStateListener != null)
                playStateListener.onError(mediaPlayer, -1, 0);
        }
    }

    /**
     * Restores the unrotated band layout, using the same arithmetic as the surface-available
     * callback, and returns the player to the surface's own width and height.
     */
    public void resetTransform() {
        RectF vsize = new RectF(0, 0, surfaceWidth, surfaceHeight);
        int top = (int)(surfaceWidth * ratioHeight / ratioWidth + 0.5);
        int topPos = (surfaceHeight - top) / 2;
        RectF fsize = new RectF(0, topPos, surfaceWidth, topPos + top);
        Matrix scale = new Matrix();
        scale.setRectToRect(vsize, fsize, Matrix.ScaleToFit.FILL);
        this.setTransform(scale);
        mediaPlayer.setVideoSize(surfaceWidth, surfaceHeight);
        mediaPlayer.setDisplaySize(surfaceWidth, surfaceHeight);
    }

    private void releasePlayer(){
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * super is not called, so the stored listener fires only from onTouchEvent's own tap
     * detection, not from View's default click handling.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnPlayStateListener(PlayStateListener listener){
        playStateListener = listener;
    }

    /**
     * Does nothing without a player; otherwise it counts one more repetition and restarts the same
     * source.
     */
    public void playNext(){
        isBusy = false;
        if(mediaPlayer != null){
            count += 1;
            mediaPlayer.restart();
        }
    }

    /**
     * The counters and flags are reset even when no player exists, but onStop fires only when a
     * player was actually stopped and released.
     */
    public void stopPlayback() {
        count = 0;
        isBusy = false;
        isReleased = true;
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            if(playStateListener != null)
                playStateListener.onStop();
        }
    }

    /**
     * Always returns true, so this view consumes every touch sequence and parents never receive
     * these events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int ex = (int) event.getX();
        int ey = (int) event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Moves of more than 10 px on either axis cancel the click. For example, a press
                // at (100,100) released at (108,95) clicks, but one released at (112,100) does
                // not.
                if(Math.abs(ex - downX) > 10 || Math.abs(ey - downY) > 10)
                    break;
                if(clickListener != null)
                    clickListener.onClick(this);
                break;
        }
        return true;
    }

    public interface PlayStateListener{
        public void onPrepared(MediaPlayer mp);
        public void onCompletion();
        public void onError(MediaPlayer mp, int what, int extra);
        public void onStop();
        public void onSurfaceReady();
        public void onPlayStarted();
    }
}
