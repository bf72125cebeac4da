package com.calririo.calririo.profile.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * An overlay above the camera preview that draws the tap-to-focus square while the camera
 * focuses. It takes no touches itself, so taps reach the preview below it.
 */
public class DrawingView extends View {

    private final Paint paint;
    private boolean haveTouch = false;
    private Rect touchArea;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, e.g. 6 pixels at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the square over area (in this view's coordinates) while touch is true, and hides it
     * otherwise.
     */
    public void setHaveTouch(boolean touch, Rect area) {
        haveTouch = touch;
        touchArea = area;
        // invalidate only schedules a redraw; onDraw then shows or hides the square.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null area draws nothing even while touch is true.
        if (haveTouch && touchArea != null) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
