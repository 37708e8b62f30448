/*
 * Draws a circular progress arc around a TextView's top compound drawable, then paints an optional
 * icon over the same area. onDraw centres the drawing on the top drawable, clips to its bounds and
 * sweeps the arc clockwise from the top in proportion to progress. The icon is kept in step with
 * the view's drawable state and released from its callback when the view is detached.
 */
package com.mellario.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellario.session.Density;

/**
 * 环形进度条，图标型进度显示。
 */
public class CycleProgress extends TextView {

    /**
     * 进度
     */
    private float progress;
    /**
     * 图标
     */
    private Drawable icon;
    /**
     * 画笔
     */
    private Paint paint = new Paint();
    /**
     * 绘制区域
     */
    private RectF arcRect = new RectF(0, 0, 0, 0);
    /**
     * 图标区域
     */
    private Rect bounds;

    public CycleProgress(Context context) {
        super(context);
    }

    public CycleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CycleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (icon != null && icon.isStateful()) {
            int[] state = getDrawableState();
            icon.setState(state);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the icon invalidate this view when it changes or animates.
        return who == icon || super.verifyDrawable(who);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (icon != null) {
            icon.setCallback(null);
            icon.setVisible(false, false);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Index 1 is the top compound drawable; without one, only the normal text view is drawn.
        Drawable drawable = getCompoundDrawables()[1];
        if (drawable == null) {
            return;
        }
        // The top drawable's bounds are captured once and reused as both the clip area and the
        // icon's bounds.
        if (bounds == null) {
            bounds = drawable.getBounds();
        }
        canvas.save();
        int compoundPaddingLeft = getCompoundPaddingLeft();
        int compoundPaddingRight = getCompoundPaddingRight();
        int paddingTop = getPaddingTop();
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        final int top = paddingTop + scrollY;
        // Free horizontal space beside the drawable; e.g. a 200px view with 10px compound padding
        // each side and a 60px drawable gives 120, so translating by 10 + 60 centres it.
        final int width = getRight() - getLeft() - compoundPaddingRight - compoundPaddingLeft - bounds.width();
        canvas.translate(compoundPaddingLeft + scrollX + width / 2, top);
        canvas.clipRect(bounds);
        // The 3px inset keeps the stroke inside the clipped bounds.
        arcRect.left = bounds.left + 3;
        arcRect.top = bounds.top + 3;
        arcRect.right = bounds.right - 3;
        arcRect.bottom = bounds.bottom - 3;
        // 绘制进度弧
        paint.setColor(0x88B9F902);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Density.dip.toPx(2.0F));
        // Progress is treated as a percentage: 25 gives a 90-degree sweep, 100 a full circle.
        float sweepAngle = (float) Math.ceil(3.6 * progress);
        // 270 degrees is the top of the circle; the arc is not joined to the centre.
        canvas.drawArc(arcRect, 270F, sweepAngle, false, paint);
        // 绘制图标
        if (icon != null) {
            icon.setBounds(bounds);
            icon.draw(canvas);
        }
        canvas.restore();
    }

}
