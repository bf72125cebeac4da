/*
 * Lets the user write a piece of text over a gradient background, style it, and save it. The text
 * can be recoloured, resized with a pinch and rotated with a two-finger twist. onCreate binds the
 * views and attaches a shared click listener, a touch listener on the text container and a layout
 * listener that guesses whether the soft keyboard is open. Pinch scaling goes through a
 * ScaleGestureDetector that mutates the shared mScaleFactor, while rotation is computed inside the
 * touch listener. On upload, the colour, pixel size, rotation and text are packed into JSON,
 * handed to ContentUtils for internal storage, and the returned string is written to the database
 * with the user id and background index.
 */
package com.calririo.calririo.profile.texts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.ContentDbHelper;
import com.calririo.calririo.utils.ContentUtils;
import com.calririo.calririo.utils.StoryUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTextActivity extends AppCompatActivity implements OnKeyboardVisibilityListener {

    /**
     * Shown while the keyboard appears open and hidden when it closes, swapping places with the
     * upload button.
     */
    private RelativeLayout mColorPiker;
    private ContentDbHelper dbHelper;
    private EditText mText;
    /**
     * Set on the first finger down and cleared once a second finger starts a gesture, so lifting
     * counts as a tap only when no two-finger gesture began.
     */
    private boolean shouldClick = false;
    private GestureDetector gestureDetector;
    private RelativeLayout editText;
    private View.OnTouchListener gestureListener;
    private ScaleGestureDetector scaleGestureDetector;
    float scaleDelta = 0;
    /**
     * Running pinch scale applied to defaultSize, kept between 0.3 and zoomLimit.
     */
    private float mScaleFactor = 1.f;
    private float zoomLimit = 3;
    /**
     * Index into StoryUtils.backgroundGradients; the same index is stored with the saved text.
     */
    private int currentColor;
    private ImageView textBackground;
    private ImageButton imgCancel , imgChangeBackground , imgUpload;
    private String uid;
    /**
     * Text size in pixels as laid out, read before any pinch so scaling always starts from the
     * same base.
     */
    private float defaultSize;



    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the background closes the picker and keyboard and shows the text container
            // again after a tap has hidden it.
            if(v.getId() == textBackground.getId()){
                mColorPiker.setVisibility(View.GONE);
                imgUpload.setVisibility(View.VISIBLE);
                LocalAPI.hideKeyboards(AddTextActivity.this);
                editText.setVisibility(View.VISIBLE);
            } else
            if(v.getId() == imgCancel.getId() ){
                finish();
            }else if(v.getId() == imgChangeBackground.getId()){
                // Wraps around the gradient list: with four gradients the index goes 3, then 4,
                // which resets to 0.
                currentColor++;
                if(currentColor == StoryUtils.backgroundGradients.length){
                    currentColor = 0;
                }
                textBackground.setImageResource(StoryUtils.backgroundGradients[currentColor]);
            } else if(v.getId() == imgUpload.getId()){

                String text = mText.getText().toString().trim();
                // Whitespace-only input saves nothing and leaves the screen open.
                if(text.length() == 0){
                    return;
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("color" , mText.getCurrentTextColor());
                    // getTextSize is in pixels, so the stored size already includes the pinch
                    // scale and screen density.
                    jsonObject.put("size" , mText.getTextSize());
                    jsonObject.put("rotation" , mText.getRotation());
                    jsonObject.put("text" ,text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The string returned here, not the raw JSON, is what the database row keeps.
                String jsonString = ContentUtils.saveStringToInternalStorage(getApplicationContext() ,
                        jsonObject.toString());

                dbHelper.writeText(uid ,jsonString , text , currentColor , null);
                // The caller sees RESULT_OK only on this path; cancel finishes without setting a
                // result.
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);

        dbHelper = ContentDbHelper.getInstance(this);

        mText = (EditText) findViewById(R.id.edit_my_text);
        mColorPiker = (RelativeLayout) findViewById(R.id.color_picker);
        editText = (RelativeLayout) findViewById(R.id.edited_text);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mText.setTypeface(Typeface.DEFAULT);
        }

        // Must run after setContentView and before any scaling, since onScale multiplies this
        // base.
        defaultSize = mText.getTextSize();
        currentColor = 0;
        textBackground = (ImageView) findViewById(R.id.text_background);
        textBackground.setImageResource(StoryUtils.backgroundGradients[currentColor]);
        imgCancel = (ImageButton) findViewById(R.id.img_cancel);
        imgChangeBackground = (ImageButton) findViewById(R.id.img_change_color);
        imgUpload = (ImageButton) findViewById(R.id.img_upload);


        imgChangeBackground.setOnClickListener(clickListener);
        imgCancel.setOnClickListener(clickListener);
        imgUpload.setOnClickListener(clickListener);
        textBackground.setOnClickListener(clickListener);

        // Requires a signed-in user; this uid tags every text saved from this screen.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        scaleGestureDetector = new ScaleGestureDetector(this, new MySimpleOnScaleGestureListener());

        editText.setOnTouchListener(new View.OnTouchListener() {

            int gestureState = 0;
            float startSpacing = 1f;
            private float startRotation = 0f;
            private float newRot = 0;
            private float angle = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event reaches the scale detector first, so resizing runs alongside the
                // rotation handling below.
                scaleGestureDetector.onTouchEvent(event);


                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {

                        shouldClick = true;

                        break;
                    }
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        startSpacing = spacing(event, 0, 1);
                        // Pointers 10 px apart or less do not start a gesture and leave the touch
                        // counted as a tap.
                        if (startSpacing > 10f) {
                            gestureState = 1;
                            shouldClick = false;
                        }
                        // Baseline angle; later moves rotate the text by the difference from this
                        // value.
                        startRotation = rotation(event);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        if (gestureState == 1) {
                            float newSpacing = spacing(event, 0, 1);
                            float scaleFactor;
                            if (newSpacing > 10f) {
                                scaleFactor = newSpacing / startSpacing;
                                newRot = rotation(event);
                                // For example, a start angle of 30° and a current angle of 75° set
                                // the rotation to 45°, replacing any rotation left by an earlier
                                // gesture.
                                angle = (newRot - startRotation);
                                mText.setRotation(angle);

                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        // Lifting either finger ends the gesture; shouldClick stays false, so the
                        // final up is not treated as a tap.
                        gestureState = 0;
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        if(shouldClick){
                            // A plain tap hides the text container, and tapping the background
                            // shows it again.
                            editText.setVisibility(View.GONE);
                        }
                        break;
                    }
                }
                return false;
            }
        });


        setKeyboardVisibilityListener(this);  //CALLS THAT FUNCTION


    }




    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // First child of the content frame, which is the root of the inflated layout.
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 148 dp on Lollipop and later, otherwise 100 dp; at a density of
            // 2.0, 148 dp becomes 296 px.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();
            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout()
            {
                int keyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(rect);

                // Root view height minus visible frame height is the space covered. For example,
                // 1920 − 1100 = 820 px, which is at least 296, so the keyboard counts as open.
                boolean isOpen = contentView.getRootView().getHeight() - (rect.bottom - rect.top) >= keyboardHeight;
                // Only changes of state act; repeated layouts in the same state are ignored.
                if (isOpen == alreadyOpen)
                {
                    Log.i("Keyboard state", "Ignoring global layout change...");
                    return;
                }
                alreadyOpen = isOpen;
                if (isOpen)
                {
                    mColorPiker.setVisibility(View.VISIBLE);
                    imgUpload.setVisibility(View.GONE);
                } else {
                    mColorPiker.setVisibility(View.GONE);
                    imgUpload.setVisibility(View.VISIBLE);
                }

            }
        });

    }



    public class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleDelta = detector.getScaleFactor() / 2;
            // getScaleFactor is the ratio since the previous event, so multiplying accumulates the
            // pinch. For example, 2.5 × 1.4 = 3.5 is clamped to 3, and a 48 px base gives 144 px.
            mScaleFactor *= detector.getScaleFactor();

            mScaleFactor = Math.max(0.3f, Math.min(mScaleFactor, zoomLimit));
            // Sized in pixels because defaultSize is in pixels; a scaled unit would apply density
            // a second time.
            mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize * mScaleFactor);
            return true;
        }
    }

    /**
     * Returns 0 for a single pointer, which stays below the 10 px gesture threshold.
     */
    private float spacing(MotionEvent event, int pointerIndex1, int pointerIndex2) {
        float spacingValue = 0;
        if (event.getPointerCount() >= 2) { // make sure the touch event is a multi touch
            final float x = event.getX(pointerIndex1) - event.getX(pointerIndex2);
            final float y = event.getY(pointerIndex1) - event.getY(pointerIndex2);

            spacingValue = (float)Math.sqrt(x * x + y * y);   //calculates the distance between the two coordinates
        }
        return spacingValue;  // returns the distance
    }


    /**
     * Reads pointers 0 and 1 and is reached only when two are down. The result is in -180°..180°;
     * for example, dx = -100 and dy = 0 give 180°.
     */
    private float rotation(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees((float) Math.atan2(y, x));
    }


    /**
     * Does what a background tap does but leaves the text container's visibility unchanged.
     */
    public void hideKeyboard(View v){
        Log.e("hideKeyboard"," hideKeyboard = " + v.toString());
        // Making the field unfocusable stops it from taking focus again immediately after
        // clearFocus, which would reopen the keyboard; it is made focusable again afterwards, so a
        // later tap on the text edits it.
        mText.setFocusable(false);
        mText.clearFocus();
        mText.setFocusableInTouchMode(true);
        mColorPiker.setVisibility(View.GONE);
        imgUpload.setVisibility(View.VISIBLE);
        LocalAPI.hideKeyboards(AddTextActivity.this);
    }


    /**
     * The colour applied here is read back through getCurrentTextColor when the text is saved;
     * setColor2 through setColor8 work the same way with their own colour resources.
     */
    public void setColor1(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_1));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor2(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_2));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor3(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_3));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor4(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_4));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor5(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_5));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor6(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_6));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor7(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_7));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }

    public void setColor8(View v){
        mText.setTextColor(getResources().getColor(R.color.text_color_8));
        Log.e("Colors","int = " + mText.getCurrentTextColor());
    }


}
