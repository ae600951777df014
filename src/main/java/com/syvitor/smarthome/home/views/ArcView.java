/*
 * Draws three ring segments whose colors show whether lighting, media and air-conditioning devices
 * are on, with the PM reading in the center. setDraw stores the four values and invalidates the
 * view, and onDraw recomputes the stroke width and bounds from the current size on every pass.
 */
package com.syvitor.smarthome.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 房间卡片的状态弧: 三段弧分别标识灯光(橙)、影音(红)、空调(绿)是否有打开的设备, 关闭时为灰色;
 * 中间显示PM值
 */
public class ArcView extends View {
    /**
     * White at quarter alpha (0x40 out of 0xFF), used for any segment whose devices are off.
     */
    private static final int OFF_COLOR = 0x40FFFFFF;
    private boolean lightOpen;
    private boolean mediaOpen;
    private boolean aicOpen;
    private int pm;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 设置各类设备的开关状态与PM值并重绘
     */
    public void setDraw(boolean lightOpen, boolean mediaOpen, boolean aicOpen, int pm) {
        this.lightOpen = lightOpen;
        this.mediaOpen = mediaOpen;
        this.aicOpen = aicOpen;
        this.pm = pm;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke scales with the shorter side, and the oval is inset by a full stroke so the
        // arcs stay inside the view: a 120x120 view gets a 10px stroke and an oval from 10 to 110.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        arcPaint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // 每段弧110度, 段间留10度空隙, 从左下方开始顺时针
        drawArc(canvas, 135, lightOpen ? Color.rgb(255, 140, 0) : OFF_COLOR);
        drawArc(canvas, 255, mediaOpen ? Color.RED : OFF_COLOR);
        drawArc(canvas, 15, aicOpen ? Color.GREEN : OFF_COLOR);
        textPaint.setTextSize(oval.height() / 5);
        // A PM of zero or below is shown as "--".
        canvas.drawText("PM " + (pm > 0 ? String.valueOf(pm) : "--"), oval.centerX(), oval.centerY(), textPaint);
    }

    private void drawArc(Canvas canvas, float start, int color) {
        arcPaint.setColor(color);
        canvas.drawArc(oval, start, 110, false, arcPaint);
    }
}
