// Stand-in for com.rodolfonavalon.shaperipplelibrary 1.0.0 (ShapeRipple), which no registry here
// serves: a small working replacement. A View that draws rippleCount shapes growing from its
// centre and fading out, one after another, over and over; it starts by itself.
package com.rodolfonavalon.shaperipplelibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.rodolfonavalon.shaperipplelibrary.model.BaseShape;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;

public class ShapeRipple extends View {

    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BaseShape rippleShape = new Circle();
    private int rippleColor = Color.WHITE;
    private int rippleDuration = 1500;
    private int rippleCount = 4;

    private boolean running;
    // 0..1 through one ripple's life; the others follow at even spacing.
    private float progress;
    private ValueAnimator animator;

    public ShapeRipple(Context context) {
        this(context, null);
    }

    public ShapeRipple(Context context, AttributeSet attrs) {
        // The stub hands attrs only to the View superclass and reads none of the library's ripple
        // XML attributes, which the library does apply, so an inflated view keeps the field
        // defaults until the setters are called.
        super(context, attrs);
        shapePaint.setStyle(Paint.Style.FILL);
        startRipple();
    }

    public void setRippleShape(BaseShape rippleShape) {
        this.rippleShape = rippleShape;
        invalidate();
    }

    public void setRippleColor(int rippleColor) {
        this.rippleColor = rippleColor;
        invalidate();
    }

    public void setRippleDuration(int rippleDuration) {
        this.rippleDuration = rippleDuration;
        if (animator != null) {
            animator.setDuration(rippleDuration);
        }
    }

    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
        invalidate();
    }

    public void startRipple() {
        running = true;
        if (isAttachedToWindow()) {
            startAnimator();
        }
    }

    public void stopRipple() {
        running = false;
        stopAnimator();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            startAnimator();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation pauses while the view is off screen and goes on when it is back.
        stopAnimator();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) {
            return;
        }
        float maxRadius = Math.max(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < rippleCount; i++) {
            float life = (progress + (float) i / rippleCount) % 1f;
            int alpha = (int) (Color.alpha(rippleColor) * (1f - life));
            shapePaint.setColor((rippleColor & 0x00FFFFFF) | (alpha << 24));
            rippleShape.onDraw(canvas, getWidth() / 2, getHeight() / 2, life * maxRadius, shapePaint);
        }
    }

    private void startAnimator() {
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(rippleDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
