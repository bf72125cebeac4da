/*
 * A view that fills a circle in loadingColor, centred in the view, with a radius of half its
 * width. setLoadingColor changes the colour and triggers a redraw.
 */
package com.calririo.calririo.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CradleBall extends View {
    private int width;
    private int height;
    private Paint paint;
    /**
     * Opaque ARGB colour used until setLoadingColor replaces it.
     */
    private int loadingColor = 0xFFF0F0F0;

    public CradleBall(Context context) {
        super(context);
        initView(null);
    }

    public CradleBall(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CradleBall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    private void initView(AttributeSet atr){
        paint = new Paint();
        paint.setColor(loadingColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public int getLoadingColor() {
        return loadingColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius follows only the width and uses integer division, so a width of 21 gives
        // centre x 10 and radius 10. Before the first size change, width is 0 and the circle is
        // empty.
        canvas.drawCircle(width/2, height/2, width/2, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    public void setLoadingColor(int loadingColor) {
        this.loadingColor = loadingColor;
        paint.setColor(loadingColor);
        // postInvalidate schedules the redraw even when this is called off the UI thread.
        postInvalidate();
    }
}
