/*
 * Draws a small circle animation at a fixed point taken from Dimens. A gray ring shrinks away,
 * then a white circle with a "+count" label grows and eases back. onDraw is a state machine over
 * the package-private fields and invalidates itself each frame until it reaches a resting case.
 * paint must be set before the first draw, since the constructor leaves it null.
 */
package com.mellario.appmanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.mellario.appmanager.util.Dimens;

public class ArrowView extends View {

    /**
     * State -1 waits for a nonzero count, 0 shrinks the outer circle, 1 grows the label and 2
     * shrinks it back; any other value draws nothing.
     */
    int innerRadius, outerRadius, textSize, state, count;

    Paint paint;

    public ArrowView(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.translate(Dimens.columnWidth, Dimens.rowHeight);
        if (state == -1) {
            drawInnerCircle(canvas, paint);
            drawOuterCircle(canvas, paint);
            // With count 0 the view draws once and stops; otherwise it moves to state 0 and falls
            // through to invalidate.
            if (count == 0) {
                return;
            }
            state = 0;
        } else if (state == 0) {
            drawInnerCircle(canvas, paint);
            drawOuterCircle(canvas, paint);
            // The radius drops 3 px per frame, so an outer radius of 30 takes 10 frames to reach
            // state 1.
            outerRadius = outerRadius - 3;
            if (outerRadius <= 0) {
                state = 1;
            }
            this.invalidate();
            return;
        } else if (state == 1) {
            innerRadius++;
            drawInnerCircle(canvas, paint);

            textSize += 4;
            drawLabel(canvas, paint);

            // The test is exact, so textSize must land on 48 in steps of 4; starting from 16, as
            // state 2 leaves it, that takes 8 frames.
            if (textSize == 48) {
                state = 2;
            }
            this.invalidate();
            return;
        } else if (state == 2) {
            innerRadius = innerRadius - 2;
            drawInnerCircle(canvas, paint);

            textSize -= 2;
            drawLabel(canvas, paint);
            if (textSize == 40) {
                state = 1;
                // Returns without invalidating, so after four shrinking frames (48 down to 40) the
                // animation rests in state 1 with size 16 until something else redraws the view.
                textSize = 16;
                return;
            }
        } else {
            return;
        }

        this.invalidate();
    }

    private void drawInnerCircle(Canvas canvas, Paint paint) {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0f, 0f, innerRadius, paint);
    }

    private void drawOuterCircle(Canvas canvas, Paint paint) {
        paint.setColor(Color.GRAY);
        canvas.drawCircle(0f, 0f, outerRadius, paint);
    }

    private void drawLabel(Canvas canvas, Paint paint) {
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        // Places the baseline so the text box is centered vertically on the origin. With top -40
        // and bottom 10 the height is 50 and the baseline is 15, so the text spans -25 to 25.
        float baseLine = 0 - ((0 - textHeight) / 2f) - fontMetrics.bottom;
        canvas.drawText("+" + count, 0f, baseLine, paint);
    }

}
