/*
 * An ImageView that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius is 90 pixels by default and can be changed with setRadius.
 */
package com.obdaza.hola.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

    /**
     * Corner radius in pixels, used for both x and y. For a 180x180 view, 90 turns the clip into a
     * full circle.
     */
    private int radius = 90;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        RectF rectF = new RectF(0, 0, getWidth(), getHeight());//确定绘制范围
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);//在Path中添加圆角矩形
        // Clipping before super.onDraw limits all of the image drawing to the rounded shape.
        canvas.clipPath(path);  //裁剪画布
        super.onDraw(canvas);
    }

    public void setRadius(int radius){
        // There is no invalidate here, so a new radius appears only on the next redraw.
        this.radius= radius;
    }
}
