/*
 * Draws the barcode scanner overlay on top of the camera preview. The overlay has a dark mask
 * around the framing rectangle from CameraManager, white corner brackets, a moving green scan
 * line, a hint string and candidate result points. While no result bitmap is set, each onDraw
 * schedules the next redraw of the frame area 10 ms later, which keeps the animation running.
 * Points added through addPossibleResultPoint are shown large on the next draw, then small on the
 * draw after that, and then dropped.
 */
package com.google.zxing.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

import com.google.zxing.ResultPoint;
import com.syvitor.smarthome.R;

import java.util.Collection;
import java.util.HashSet;

/**
 * 功能描述：绘画扫描框以及一些提示信息Viewfinder可取景器
 */
public final class ViewfinderView extends View {

    /**
     * Static, so every instance shares it, and it is overwritten with the current display density
     * each time a view is constructed.
     */
    private static float density;
    private static final long ANIMATION_DELAY = 10L;
    private int scanLineY;
    private int cornerLength;
    private final int maskColor;
    private final int resultColor;
    private final int possibleResultColor;
    private Collection<ResultPoint> possibleResultPoints;
    private Collection<ResultPoint> lastPossibleResultPoints;
    private Paint paint;
    private Bitmap resultBitmap;
    private int frameBottom;
    private boolean initialized;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // 将dp转换成像素
        cornerLength = (int) (20 * density); // 四个角的长度
        // 初始化画笔
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.viewfinder_mask);
        resultColor = resources.getColor(R.color.result_view);
        possibleResultColor = resources.getColor(R.color.possible_result_points);
        possibleResultPoints = new HashSet<>(5);
    }

    /**
     * Points go into a HashSet, so equal points added before the next draw are kept only once.
     */
    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

    /**
     * Clearing the bitmap and invalidating makes onDraw take the animated branch again, which
     * restarts the redraw loop.
     */
    public void clearResultBitmap() {
        resultBitmap = null;
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        // The framing rectangle is read afresh on every draw, so the overlay follows any change to
        // it.
        Rect frame = CameraManager.getInstance().getFramingRect();
        if (frame == null) {
            // Returning here also skips postInvalidateDelayed, so the animation stops until
            // something else invalidates the view.
            return;
        }
        // 初始化扫描线位置为扫描框顶部
        if (!initialized) {
            // The scan line starts at the frame top only on the first draw that has a frame. Later
            // draws continue from its current position.
            initialized = true;
            scanLineY = frame.top;
            frameBottom = frame.bottom;
        }
        // 获得屏幕的宽高
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 画出扫描框外面和周围的阴影
        paint.setColor(resultBitmap != null ? resultColor : maskColor); // 扫描之后返回的Bitmap不为空时，阴影区域颜色
        // The four bands cover everything outside the frame. The side and bottom bands start one
        // pixel past frame.right and frame.bottom, so the frame's right and bottom edge pixels
        // stay unmasked.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) { // 画出扫描结果图片
            paint.setAlpha(255);
            // No redraw is scheduled in this branch, so the result image stays static.
            canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
        } else {
            paint.setColor(Color.WHITE);
            // 左上角
            canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + 10, paint);
            canvas.drawRect(frame.left, frame.top, frame.left + 10, frame.top + cornerLength, paint);

            // 右上角
            canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + 10, paint);
            canvas.drawRect(frame.right - 10, frame.top, frame.right, frame.top + cornerLength, paint);

            // 左下角
            canvas.drawRect(frame.left, frame.bottom - 10, frame.left + cornerLength, frame.bottom, paint);
            canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + 10, frame.bottom, paint);

            // 右下角
            canvas.drawRect(frame.right - cornerLength, frame.bottom - 10, frame.right, frame.bottom, paint);
            canvas.drawRect(frame.right - 10, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

            // 扫描线向下移动
            scanLineY += 5;
            if (scanLineY >= frame.bottom) {
                scanLineY = frame.top;
            }
            // 画扫描线
            paint.setColor(Color.GREEN);
            // The line is 4 px tall and inset 5 px from each side of the frame.
            canvas.drawRect(frame.left + 5, scanLineY - 2, frame.right - 5, scanLineY + 2, paint);

            // 画框框下面的提示文字
            paint.setColor(Color.WHITE);
            // The text size is 16 dp. The text is centred horizontally on the frame, with its
            // baseline 40 dp below the frame bottom.
            paint.setTextSize(16 * density);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getResources().getString(R.string.scan_text), frame.centerX(),
                    (float) (frame.bottom + 40 * density), paint);

            Collection<ResultPoint> currentPossible = possibleResultPoints;
            Collection<ResultPoint> currentLast = lastPossibleResultPoints;
            if (currentPossible.isEmpty()) {
                lastPossibleResultPoints = null;
            } else {
                // A fresh set replaces the current one, so points added later go into the next
                // batch. The batch just drawn becomes the previous generation.
                possibleResultPoints = new HashSet<>(5);
                lastPossibleResultPoints = currentPossible;
                paint.setAlpha(255);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : currentPossible) {
                    // Point coordinates are offset by the frame's top-left corner, so they are
                    // treated as relative to the frame.
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6.0f, paint);
                }
            }
            // The previous batch is drawn even when no new points arrived. The null assignment
            // above only stops it from being drawn again on the draw after this one.
            if (currentLast != null) {
                paint.setAlpha(127);
                paint.setColor(possibleResultColor);
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 3.0f, paint);
                }
            }
            // Only the frame rectangle is invalidated, so redraws are limited to the animated
            // area. The delay is ANIMATION_DELAY, 10 ms.
            postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
        }
    }

}
