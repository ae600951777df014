/*
 * Draws a fixed-size battery icon: a filled cap on the left, a stroked rounded body, and a charge
 * bar inside the body whose length follows the value given to setPower. Every constructor builds
 * the cap and body rectangles once from the size fields. onMeasure reports the same fixed size,
 * and onDraw reads both rectangles and power on each redraw.
 */
package com.syvitor.smarthome.device.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    private RectF bodyRect;// 电池体
    private RectF capRect;// 电池头
    private int padding = 5;// 内边距
    private int strokeWidth = 4;// 边线宽
    private float power =0.0f;
    private int width = 70;
    private int height = 40;
    private int capWidth = 6;
    private int capHeight = 10;
    private float cornerRadius = 4f;

    /**
     * With the defaults the cap is (0, 15, 6, 25) and the body is (6, 4, 66, 36). Only this method
     * sets the rectangles, and it reads only the fixed fields, so the layout size never changes
     * them.
     */
    private void initRects(){
        //头部 x0,y0,x1,y1
        capRect = new RectF(0, (height -capHeight)/2, capWidth, (height +capHeight)/2);
        //身体
        float capRectRight = capRect.width();
        float bodyRight = width -strokeWidth;
        float bodyBottom =height -strokeWidth;
        bodyRect = new RectF(capRectRight, strokeWidth, bodyRight, bodyBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint capPain = new Paint();// 画笔
        capPain.setStyle(Paint.Style.FILL);
        capPain.setColor(Color.WHITE);
        canvas.drawRect(capRect, capPain);

        Paint bodyPain = new Paint();// 画笔
        bodyPain.setStyle(Paint.Style.STROKE);
        bodyPain.setStrokeWidth(strokeWidth);
        bodyPain.setColor(Color.WHITE);
        canvas.drawRoundRect(bodyRect, cornerRadius, cornerRadius, bodyPain);//绘制圆角矩形

        Paint contentPain = new Paint();// 画笔
        // 低电量显示红色
        if (power < 10.0f) {
            contentPain.setColor(Color.RED);
        } else {
            contentPain.setColor(Color.WHITE);
        }
        // Power is read as a percent. The default body is 60 pixels wide and padding is 5 on each
        // side, so the bar can reach 50 pixels. Power 50 gives a bar length of 25, drawn from x 36
        // to 61 and y 9 to 31, anchored at the body's right edge. The local width below is this
        // bar length, not the view's width field.
        double rate = power * 0.01;
        float parent = bodyRect.width();
        int width = (int) (rate * (parent - 2 * padding));
        canvas.drawRect(new Rect((int) (bodyRect.right - padding - width), (int) (bodyRect.top + padding), (int) (bodyRect.right - padding), (int) (bodyRect.bottom - padding)), contentPain);
    }

    public BatteryView(Context context) {
        super(context);
        initRects();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRects();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so the view is always 70 by 40 pixels whatever the parent
        // offers.
        setMeasuredDimension(width, height);
    }

    /**
     * power 范围在 0~100 调用此方法自动重绘
     */
    public void setPower(float power) {
        // Stored as given; onDraw scales the bar linearly with it.
        this.power = power;
        invalidate();
    }

}
