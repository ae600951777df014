/*
 * Hue and saturation wheel. onSizeChanged sets the wheel radius and renders the wheel bitmap, and
 * onDraw draws that bitmap with a small circle at the current color. A touch within reach of the
 * wheel rewrites hue and saturation in the current hsv array and reports the array to the listener
 * when the finger lifts. The array is held by reference: updateColor and setColor(float[]) adopt
 * the caller's array, while touches and setColor(int) write into it in place. A touch changes only
 * hue and saturation.
 */
package com.syvitor.smarthome.device.views.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {
    private Paint huePaint;
    private Paint fillPaint;
    private Paint indicatorPaint;
    private Path ringPath;
    private RectF ringRect;
    private RectF indicatorRect;
    private Bitmap wheelBitmap;
    private Matrix matrix;
    private float[] hsv = new float[] {1, 1, 1};
    private int ringStrokeWidth, centerX, radius;

    private void initPaints() {
        indicatorPaint = new Paint();
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(strokeWidth);
        indicatorPaint.setARGB(255, 255, 255, 255);

        huePaint = new Paint();
        huePaint.setAntiAlias(true);
        huePaint.setDither(true);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        ringPath = new Path();
        ringRect = new RectF();
        indicatorRect = new RectF();
    }

    private Bitmap createWheelBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Holds 12 hue stops plus a copy of the first stop, so the sweep closes without a seam.
        int[] colorArray = new int[13];
        
        float[] hsv = new float[]{0, 1, 1};
        for(int index=0; index<12; index++){
            // The stops run 180, 210 … 330, 0 … 150. A sweep gradient starts at the 3 o'clock
            // position and turns clockwise, so hue 180 sits on the right, which matches the angle
            // math in onDraw and onTouchEvent.
            int startAngle = 360 - 180;
            hsv[0] = (startAngle + index * 30) % 360;
            colorArray[index] = Color.HSVToColor(hsv);
        }
        colorArray[12] = colorArray[0];

        SweepGradient sweepGradient = new SweepGradient(width/2, height/2, colorArray, null);
        // Opaque white at the center fades to transparent at the radius and is drawn over the hue
        // sweep. As a result, saturation rises from 0 at the center to full at the rim.
        RadialGradient radialGradient = new RadialGradient(width/2, height/2, this.radius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

        huePaint.setShader(composeShader);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawCircle(width/2, height/2, this.radius, this.huePaint);
        return bitmap;
    }

    public int getColor() {
        return Color.HSVToColor(this.hsv);
    }

    public void updateColor(float[] hsv) {
        this.hsv = hsv;
        invalidate();
    }

    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        int cx = getWidth()/2, cy = getHeight()/2;
        // wheelBitmap is created in onSizeChanged, so drawing depends on that having run first.
        canvas.drawBitmap(this.wheelBitmap, cx-this.radius, cy-this.radius, null);

        double valueRad = (float) Math.toRadians(hsv[0]);
        // This is the inverse of the touch mapping. Hue 180 with saturation 1 puts the indicator
        // radius pixels to the right of center, and hue 270 puts it below center.
        int x = (int) (-Math.cos(valueRad) * hsv[1] * this.radius) + cx;
        int y = (int) (-Math.sin(valueRad) * hsv[1] * this.radius) + cy;

        // The indicator's diameter is 15% of the radius, for example 27 pixels for a radius of
        // 180.
        float size = this.radius * 0.15f;
        float left = (int) (x - size * 0.5f);
        float top = (int) (y - size * 0.5f);
        this.indicatorRect.set(left, top, left+size, top+size);
        canvas.drawOval(indicatorRect, indicatorPaint);
    }

    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        this.centerX = newWidth/2;
        int centerY = newHeight/2;
        // strokeWidth is used as a percent of the width. A 400-pixel-wide view gives centerX 200,
        // a ring width of 20, a radius of 180 and a 360 by 360 wheel bitmap.
        this.ringStrokeWidth = newWidth * strokeWidth/100;
        this.radius = this.centerX - this.ringStrokeWidth;

        ringRect.set(this.centerX-this.centerX, centerY-this.centerX, this.centerX+this.centerX, centerY+this.centerX);

        final int u = this.radius;
        this.wheelBitmap = createWheelBitmap(u*2, u*2);

        matrix = new Matrix();
        matrix.preRotate(270, centerX, centerY);

        ringPath.arcTo(ringRect, 90, 180);
    }

    final private int strokeWidth = 5;
    public boolean onTouchEvent(MotionEvent event) {
        // Touches up to 200 pixels beyond the wheel's edge still count, and their saturation is
        // clamped to 1.
        int axis = 200;

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int dx = x - getWidth()/2;
        int dy = y - getHeight()/2;
        double d = Math.sqrt(dx * dx + dy * dy);

        if (d <= radius + axis) {
            if (action == MotionEvent.ACTION_DOWN) {
                // atan2 returns a value in (-180, 180], so hue lands in (0, 360]. A touch straight
                // to the right of center gives 0 + 180 = 180.
                hsv[0] = (float) (Math.toDegrees(Math.atan2(dy, dx)) + 180);
                hsv[1] = Math.max(0, Math.min(1, (float) (d/radius)));
                invalidate();
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                if (listener != null) {
                    // The listener gets the live array, which later touches keep rewriting.
                    listener.onColorSelected(hsv);
                }
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                hsv[0] = (float) (Math.toDegrees(Math.atan2(dy, dx)) + 180);
                hsv[1] = Math.max(0, Math.min(1, (float) (d/radius)));
                invalidate();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Mirrors onSaveInstanceState: the hsv array is stored under "color" and the parent's state
     * under "super". The framework saves and restores this state only for a view that has an id.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setColor(bundle.getFloatArray("color"));
            super.onRestoreInstanceState(bundle.getParcelable("super"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putFloatArray("color", this.hsv);
        bundle.putParcelable("super", parcelable);
        return bundle;
    }

    /**
     * Writes into the current array in place and does not redraw.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, this.hsv);
    }

    /**
     * Adopts the caller's array without redrawing.
     */
    public void setColor(float[] hsv) {
        this.hsv = hsv;
    }

    private OnColorSelectedListener listener;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(float[] hsv);
    }

    public ColorPicker(Context context) {
        super(context);
        initPaints();
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }
}
