// Stand-in for com.appyvet:materialrangebar 1.4.3-1.4.5 (RangeBar), which no registry here serves:
// a small working replacement. A bar of ticks from mrb_tickStart to mrb_tickEnd (layout attributes,
// res/values/attrs_rangebar.xml) with two pins that are dragged from tick to tick; each pin shows
// its value, and the listener hears every change.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calririo.calririo.R;

/**
 * This stub reads only the mrb_tickStart, mrb_tickEnd and mrb_tickInterval layout attributes and
 * fixes its colors, stroke widths and text size in code. The library also takes pin, bar and text
 * styling from its own mrb_ attributes.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private static final int NO_PIN = 0;
    private static final int LEFT_PIN = 1;
    private static final int RIGHT_PIN = 2;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint connectingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final float tickStart;
    private final float tickEnd;
    private final float tickInterval;
    private final int tickCount;

    private int leftIndex;
    private int rightIndex;
    private boolean isRangeBar = true;
    private int draggedPin = NO_PIN;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // The library's defaults are ticks 0 to 5 in steps of 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeBar);
        tickStart = a.getFloat(R.styleable.RangeBar_mrb_tickStart, 0f);
        tickEnd = a.getFloat(R.styleable.RangeBar_mrb_tickEnd, 5f);
        tickInterval = a.getFloat(R.styleable.RangeBar_mrb_tickInterval, 1f);
        a.recycle();
        tickCount = (int) ((tickEnd - tickStart) / tickInterval) + 1;
        leftIndex = 0;
        rightIndex = tickCount - 1;

        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(2 * density);
        connectingPaint.setColor(0xFF0099CC);
        connectingPaint.setStrokeWidth(4 * density);
        pinPaint.setColor(0xFF0099CC);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** true: two pins choose a range; false: one pin, the range starts at the first tick. */
    public void setRangeBarEnabled(boolean isRangeBar) {
        this.isRangeBar = isRangeBar;
        if (!isRangeBar) {
            leftIndex = 0;
        }
        invalidate();
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        if (leftPinValue < tickStart || leftPinValue > tickEnd || rightPinValue < tickStart || rightPinValue > tickEnd) {
            throw new IllegalArgumentException("Pin value left or right is out of bounds. Check that it is greater than the minimum ("
                    + tickStart + ") and less than the maximum value (" + tickEnd + ")");
        }
        leftIndex = isRangeBar ? Math.round((leftPinValue - tickStart) / tickInterval) : 0;
        rightIndex = Math.round((rightPinValue - tickStart) / tickInterval);
        notifyChange();
        invalidate();
    }

    public String getLeftPinValue() {
        return getPinValue(leftIndex);
    }

    public String getRightPinValue() {
        return getPinValue(rightIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (64 * density);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getBarY();
        float pinRadius = 8 * density;
        canvas.drawLine(getBarLeft(), y, getBarRight(), y, barPaint);
        canvas.drawLine(getTickX(leftIndex), y, getTickX(rightIndex), y, connectingPaint);
        if (isRangeBar) {
            canvas.drawCircle(getTickX(leftIndex), y, pinRadius, pinPaint);
            canvas.drawText(getLeftPinValue(), getTickX(leftIndex), y - 2 * pinRadius, textPaint);
        }
        canvas.drawCircle(getTickX(rightIndex), y, pinRadius, pinPaint);
        canvas.drawText(getRightPinValue(), getTickX(rightIndex), y - 2 * pinRadius, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pin nearer the finger is taken; a scrolling parent must not take the drag.
                float toLeft = Math.abs(event.getX() - getTickX(leftIndex));
                float toRight = Math.abs(event.getX() - getTickX(rightIndex));
                draggedPin = isRangeBar && (toLeft < toRight || (toLeft == toRight && event.getX() < getTickX(leftIndex)))
                        ? LEFT_PIN : RIGHT_PIN;
                getParent().requestDisallowInterceptTouchEvent(true);
                movePin(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPin = NO_PIN;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return false;
    }

    // Puts the dragged pin on the tick nearest to x, never past the other pin.
    private void movePin(float x) {
        float width = getBarRight() - getBarLeft();
        int index = tickCount > 1 ? Math.round((x - getBarLeft()) / width * (tickCount - 1)) : 0;
        index = Math.max(0, Math.min(tickCount - 1, index));
        if (draggedPin == LEFT_PIN) {
            index = Math.min(index, rightIndex);
            if (index != leftIndex) {
                leftIndex = index;
                notifyChange();
                invalidate();
            }
        } else if (draggedPin == RIGHT_PIN) {
            index = Math.max(index, leftIndex);
            if (index != rightIndex) {
                rightIndex = index;
                notifyChange();
                invalidate();
            }
        }
    }

    private void notifyChange() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getLeftPinValue(), getRightPinValue());
        }
    }

    // The tick's value, written without ".0" when it is whole, e.g. "18".
    private String getPinValue(int index) {
        float value = index == tickCount - 1 ? tickEnd : tickStart + index * tickInterval;
        if (value == Math.ceil(value)) {
            return String.valueOf((int) value);
        }
        return String.valueOf(value);
    }

    private float getBarLeft() {
        return getPaddingLeft() + 16 * density;
    }

    private float getBarRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float getBarY() {
        return getHeight() - getPaddingBottom() - 16 * density;
    }

    private float getTickX(int index) {
        if (tickCount <= 1) {
            return getBarLeft();
        }
        return getBarLeft() + (getBarRight() - getBarLeft()) * index / (tickCount - 1);
    }
}
