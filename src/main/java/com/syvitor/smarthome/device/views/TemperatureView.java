/*
 * Draws a temperature dial as a ring of copies of one bitmap rotated about the view's center. The
 * first graduation ticks are drawn with a mode-specific image and the rest with the off image. The
 * bounds and mode come from XML attributes or the setters. setGraduation turns a temperature into
 * the count of lit ticks and requests a redraw, and each draw derives the tick spacing and start
 * angle from the bounds.
 */
package com.syvitor.smarthome.device.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.syvitor.smarthome.R;

/**
 * 自定义温度显示控件
 */

public class TemperatureView extends View {
    //开始最大刻度
    private final int defaultMaxGraduation = 30;
    //开始最小刻度
    private final int defaultMinGraduation = 16;
    //间距
    private final int defaultSpacing = 20;
    //模式
    private int mode = 1;
    //最大刻度
    private int maxGraduation = defaultMaxGraduation;
    //最小刻度
    private int minGraduation = defaultMinGraduation;
    //刻度
    private int graduation;
    /**
     * All three bitmaps are decoded in every constructor and drawn unscaled at the rotated origin.
     */
    private Bitmap offBitmap, halfBitmap, fullBitmap;

    public TemperatureView(Context context) {
        super(context);
        offBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_off);
        halfBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_half);
        fullBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_full);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        offBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_off);
        halfBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_half);
        fullBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_full);
        readAttributes(context, attrs);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        offBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_off);
        halfBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_half);
        fullBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.air_full);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TemperatureView);
        // The attribute default for mode is 0, while a view built with the one-argument
        // constructor keeps the field's value of 1.
        mode = a.getInt(R.styleable.TemperatureView_temperature_mode, 0);
        minGraduation = a.getInt(R.styleable.TemperatureView_temperature_min_graduation, 16);
        maxGraduation = a.getInt(R.styleable.TemperatureView_temperature_max_graduation, 30);
        // Used directly as the count of lit ticks, without the minGraduation offset that
        // setGraduation applies.
        graduation = a.getInt(R.styleable.TemperatureView_temperature, 0);
        a.recycle();
    }

    /**
     * Returns the count of lit ticks, not the temperature that was passed to setGraduation.
     */
    public int getGraduation() {
        return graduation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
    }


    private void drawScale(Canvas canvas) {
        canvas.save();
        int centerX = getMeasuredWidth() / 2;//x中心点

        int centerY = getMeasuredHeight() / 2;//y中心点
        canvas.translate(0, centerY); //Y轴移动到中心

        int totalCount = maxGraduation - minGraduation;//总刻度
        int averageAngle;//平均角度
        // Ticks are 20 degrees apart unless that would need more than 300 degrees. In that case
        // the spacing shrinks by integer division, so 30 ticks give 300 / 30 = 10.
        if (totalCount * defaultSpacing > 300) {
            averageAngle = 300 / totalCount;
        } else {
            averageAngle = defaultSpacing;
        }
        // Centers the arc. With the default bounds of 16 to 30 there are 14 ticks 20 degrees
        // apart, spanning 260 degrees and leaving a 100 degree gap. The start angle is -(90 - 50)
        // = -40, so the first bitmap, which sits at the left edge, turns 40 degrees
        // counter-clockwise and the last one ends 220 degrees past it. This puts the middle of the
        // arc at the top and the gap at the bottom.
        int startRotateAngle = -(90 - ((360 - (totalCount - 1) * averageAngle) / 2));

        canvas.rotate(startRotateAngle, centerX, 0);//执行旋转角度
        for (int i = 0; i < totalCount; i++) {
            int value = graduation;
            if (i < value) {
                // A mode outside 0 to 2 draws nothing for the lit ticks, and mode 0 draws lit
                // ticks with the off image.
                switch (mode){
                    case 0:
                        canvas.drawBitmap(offBitmap,0,0,null);
                        break;
                    case 1:
                        canvas.drawBitmap(halfBitmap,0,0,null);
                        break;
                    case 2:
                        canvas.drawBitmap(fullBitmap,0,0,null);
                        break;
                }
            } else {
                canvas.drawBitmap(offBitmap,0,0,null);
            }
            canvas.rotate(averageAngle, centerX, 0);
        }
        canvas.restore();
    }

    /**
     * Stores the offset from minGraduation. With bounds of 16 to 30, a value of 24 lights 8 ticks,
     * 30 lights all 14, and anything outside the bounds lights none. postInvalidate allows this to
     * be called from a non-UI thread.
     */
    public void setGraduation(int graduation) {
        if (graduation >= minGraduation && graduation <= maxGraduation) {//范围内
            this.graduation = graduation - minGraduation;
            postInvalidate();
        } else {
            this.graduation = 0;
            postInvalidate();
        }
    }

    /**
     * Neither bound setter redraws or re-offsets the stored value, so set the bounds before
     * calling setGraduation.
     */
    public void setMaxGraduation(int maxGraduation) {
        this.maxGraduation = maxGraduation;
    }

    public void setMinGraduation(int minGraduation) {
        this.minGraduation = minGraduation;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

}
