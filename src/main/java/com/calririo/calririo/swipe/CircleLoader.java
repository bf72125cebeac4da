/*
 * A loading indicator made of nine CradleBall views inflated from a layout into this LinearLayout.
 * Eight of the balls each get an endlessly repeating 360-degree rotation, 800 ms per turn, around
 * a pivot that lies just outside the ball's own box. The ninth ball is only shown and hidden. The
 * views are looked up and the animations built in onFinishInflate, so startAnim and stopAnim
 * depend on that having run; startAnim shows all nine and starts the rotations, and stopAnim
 * clears and hides them.
 */
package com.calririo.calririo.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

import com.calririo.calririo.R;

public class CircleLoader extends LinearLayout {
    private static final String TAG = "LOADER";
    /**
     * Length in milliseconds of one full turn; half of it, 400 ms, is the start offset given to
     * each rotation.
     */
    private static final int DURATION = 800;

    private CradleBall cradleBallFirst;
    private CradleBall cradleBallSecond;
    private CradleBall cradleBallThird;
    private CradleBall cradleBallFourth;
    private CradleBall cradleBallFifth;
    private CradleBall cradleBallSixth;
    private CradleBall cradleBallSeventh;
    private CradleBall cradleBallEighth;
    private CradleBall cradleBallNinth;
    private RotateAnimation topLeft;
    private RotateAnimation top;
    private RotateAnimation topRight;
    private RotateAnimation right;
    private RotateAnimation bottomRight;
    private RotateAnimation bottom;
    private RotateAnimation bottomLeft;
    private RotateAnimation left;

    public CircleLoader(Context context) {
        super(context);
        initView();
        // Made in code, the loader is not inflated, so the setup that inflation runs is run here.
        onFinishInflate();
    }

    /**
     * Inflation from XML uses this constructor, and the framework then calls onFinishInflate once
     * the children are added.
     */
    public CircleLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initAnim() {
        // Pivot values are fractions of the ball's own size. For example, -0.5 and -0.5 put the
        // pivot half a width left of, and half a height above, its top-left corner. Each
        // animation's pivot matches its name: x is -0.5, 0.5 or 1.5 and y is -0.5, 0.5 or 1.5,
        // never both 0.5.
        topLeft = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, -0.5f);
        topLeft.setRepeatCount(Animation.INFINITE);
        topLeft.setDuration(DURATION);
        topLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        topLeft.setStartOffset(DURATION/2);

        top = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, -0.5f);
        top.setDuration(DURATION);
        top.setInterpolator(new AccelerateDecelerateInterpolator());
        top.setStartOffset(DURATION/2);
        top.setRepeatCount(Animation.INFINITE);

        topRight = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, -0.5f);
        topRight.setDuration(DURATION);
        topRight.setInterpolator(new AccelerateDecelerateInterpolator());
        topRight.setStartOffset(DURATION/2);
        topRight.setRepeatCount(Animation.INFINITE);

        right = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        right.setDuration(DURATION);
        right.setInterpolator(new AccelerateDecelerateInterpolator());
        right.setStartOffset(DURATION/2);
        right.setRepeatCount(Animation.INFINITE);

        bottomRight = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 1.5f);
        bottomRight.setDuration(DURATION);
        bottomRight.setInterpolator(new AccelerateDecelerateInterpolator());
        bottomRight.setStartOffset(DURATION/2);
        bottomRight.setRepeatCount(Animation.INFINITE);

        bottom = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.5f);
        bottom.setDuration(DURATION);
        bottom.setInterpolator(new AccelerateDecelerateInterpolator());
        bottom.setStartOffset(DURATION/2);
        bottom.setRepeatCount(Animation.INFINITE);

        bottomLeft = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 1.5f);
        bottomLeft.setDuration(DURATION);
        bottomLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        bottomLeft.setStartOffset(DURATION/2);
        bottomLeft.setRepeatCount(Animation.INFINITE);

        left = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        left.setDuration(DURATION);
        left.setInterpolator(new AccelerateDecelerateInterpolator());
        left.setStartOffset(DURATION/2);
        left.setRepeatCount(Animation.INFINITE);

    }

    private void initView() {
        // The balls swing around pivots outside their own bounds, so neither this layout nor its
        // padding may clip them.
        setClipChildren(false);
        setClipToPadding(false);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this LinearLayout,
        // where findViewById in onFinishInflate finds them.
        inflater.inflate(R.layout.loader, this, true);
    }

    /**
     * The ball fields and animations are set up only here, which the one-argument constructor also
     * calls. startAnim and stopAnim must not be called before inflation has finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cradleBallFirst = findViewById(R.id.ball_first);
        cradleBallSecond = findViewById(R.id.ball_second);
        cradleBallThird = findViewById(R.id.ball_third);
        cradleBallFourth = findViewById(R.id.ball_fourth);
        cradleBallFifth = findViewById(R.id.ball_fifth);
        cradleBallSixth = findViewById(R.id.ball_sixth);
        cradleBallSeventh = findViewById(R.id.ball_seventh);
        cradleBallEighth = findViewById(R.id.ball_eighth);
        cradleBallNinth = findViewById(R.id.ball_ninth);

        // All nine balls start hidden and appear only when startAnim runs.
        cradleBallFirst.setVisibility(View.INVISIBLE);
        cradleBallSecond.setVisibility(View.INVISIBLE);
        cradleBallThird.setVisibility(View.INVISIBLE);
        cradleBallFourth.setVisibility(View.INVISIBLE);
        cradleBallFifth.setVisibility(View.INVISIBLE);
        cradleBallSixth.setVisibility(View.INVISIBLE);
        cradleBallSeventh.setVisibility(View.INVISIBLE);
        cradleBallEighth.setVisibility(View.INVISIBLE);
        cradleBallNinth.setVisibility(View.INVISIBLE);
        // Built after the views are bound, so both sets of fields are ready once inflation
        // finishes.
        initAnim();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    
    /**
     * Each of the first eight balls gets its own rotation. All nine become visible, and the ninth
     * has no animation, so it stays in place.
     */
    public void startAnim() {
        cradleBallFirst.startAnimation(topLeft);
        cradleBallSecond.startAnimation(top);
        cradleBallThird.startAnimation(topRight);
        cradleBallFourth.startAnimation(right);
        cradleBallFifth.startAnimation(bottomRight);
        cradleBallSixth.startAnimation(bottom);
        cradleBallSeventh.startAnimation(bottomLeft);
        cradleBallEighth.startAnimation(left);

        cradleBallFirst.setVisibility(View.VISIBLE);
        cradleBallSecond.setVisibility(View.VISIBLE);
        cradleBallThird.setVisibility(View.VISIBLE);
        cradleBallFourth.setVisibility(View.VISIBLE);
        cradleBallFifth.setVisibility(View.VISIBLE);
        cradleBallSixth.setVisibility(View.VISIBLE);
        cradleBallSeventh.setVisibility(View.VISIBLE);
        cradleBallEighth.setVisibility(View.VISIBLE);
        cradleBallNinth.setVisibility(View.VISIBLE);
    }
    
    public void stopAnim() {
        // clearAnimation returns each ball to its untransformed place. Calling stopAnim again only
        // repeats the same steps.
        cradleBallFirst.clearAnimation();
        cradleBallSecond.clearAnimation();
        cradleBallThird.clearAnimation();
        cradleBallFourth.clearAnimation();
        cradleBallFifth.clearAnimation();
        cradleBallSixth.clearAnimation();
        cradleBallSeventh.clearAnimation();
        cradleBallEighth.clearAnimation();

        cradleBallFirst.setVisibility(View.INVISIBLE);
        cradleBallSecond.setVisibility(View.INVISIBLE);
        cradleBallThird.setVisibility(View.INVISIBLE);
        cradleBallFourth.setVisibility(View.INVISIBLE);
        cradleBallFifth.setVisibility(View.INVISIBLE);
        cradleBallSixth.setVisibility(View.INVISIBLE);
        cradleBallSeventh.setVisibility(View.INVISIBLE);
        cradleBallEighth.setVisibility(View.INVISIBLE);
        cradleBallNinth.setVisibility(View.INVISIBLE);
    }

}
