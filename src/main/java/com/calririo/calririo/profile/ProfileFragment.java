/*
 * Shows the signed-in user's profile as four pages (photos, audios, videos, texts) in a ViewPager,
 * driven by a sliding bottom menu of four round buttons. Button clicks, pager swipes and
 * horizontal swipes on the menu all end in MarginLeft. MarginLeft records the chosen page, resets
 * every button to its inactive look and highlights the chosen one. It also shifts the spacer
 * LeftSpace by a set amount per page, so the chosen button lands in the same place, and moves the
 * pager to that page. The pager listener calls MarginLeft back with the page number, keeping pager
 * and menu in step. Tapping the button of the page already shown asks checkStatus, and if the
 * stored account status allows, clicks that page's own add button.
 */
package com.calririo.calririo.profile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.Warning2Buttons;
import com.calririo.calririo.profile.audios.MyAudiosFragment;
import com.calririo.calririo.profile.photos.MyPhotosFragment;
import com.calririo.calririo.profile.texts.MyTextsFragment;
import com.calririo.calririo.profile.videos.MyVideosFragment;

public class ProfileFragment extends Fragment {
    private FirebaseUser mUser;
    private LinearLayout LeftSpace, rot, AudioBG, PhotoBG, TextBG, VideoBG, AudioBGShadow, PhotoBGShadow, TextBGShadow, VideoBGShadow;
    private ImageButton text_btn, picture_btn, audio_btn, video_btn;
    /**
     * Sizes in pixels copied from layout params in onViewCreated: activeButtonSize is the photo
     * button's height, inactiveButtonSize the audio button's, nemelt the spacer's width and Nwidth
     * the photo background's width; CurrentNum is the spacer margin used for the first page.
     */
    private int activeButtonSize = 0, nemelt = 0, inactiveButtonSize = 0, Nwidth = 0, CurrentNum = 0;
    private static final String TAG = "ProfileFragment";
    private View currentV = null;
    /**
     * last_x and last_y hold the press point of the current menu touch; CurrentPage and
     * ActiveEvent both hold the page shown, numbered 1 to 4, and CurrentLeftMargin the spacer
     * margin MarginLeft last set, from which drags are measured.
     */
    private int last_y = 0, last_x = 0, CurrentPage = 1,CurrentLeftMargin,ActiveEvent =  0;
    private ViewPager mViewPager;
    private KeyValueDbHelper dbHelper;

    /**
     * Creates the fragment with an empty arguments bundle; this class reads no arguments back.
     */
    public static ProfileFragment newInstance() {
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Supplies the four pages in the menu's order, 0 photos, 1 audios, 2 videos, 3 texts, which
     * MarginLeft numbers 1 to 4.
     */
    public class ContentTypesPagerAdapter extends FragmentPagerAdapter {

        /**
         * Icons indexed by page position, in the same order as getItem.
         */
        int[] tabIcons = {
                R.drawable.ic_photos,
                R.drawable.ic_audios,
                R.drawable.ic_videos,
                R.drawable.ic_pen_white_19dp,
        };

        public ContentTypesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Inflates a small view showing the page's icon at 10 by 10 pixels and tags it with its
         * position; a position outside 0..3 throws ArrayIndexOutOfBoundsException.
         */
        public View getTabView(int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.list_content_type, null);
            ImageView img = (ImageView) v.findViewById(R.id.img_content_type);
            img.setImageResource(tabIcons[position]);
            img.getLayoutParams().width = 10;
            img.getLayoutParams().height = 10;
            v.setTag(position);
            return v;
        }


        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page fragment; the pager asks only for positions below
            // getCount, so the null branch is not reached from the pager.
            switch(position){
                case 0:
                    return MyPhotosFragment.newInstance();
                case 1:
                    return MyAudiosFragment.newInstance();
                case 2:
                    return MyVideosFragment.newInstance();
                case 3:
                    return MyTextsFragment.newInstance();
                default:
                    return null;
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once; checkStatus reads the user's id from it, so with nobody signed in those
        // calls would throw NullPointerException.
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Reuses a view already created instead of inflating again; attachToRoot is false because
        // the fragment manager adds the returned view to the container itself.
        View view = getView();
        if (view == null) {
            view = inflater.inflate(R.layout.tab_fragment_profile, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LeftSpace = view.findViewById(R.id.profile_left);
        rot = view.findViewById(R.id.down_menu);

        AudioBG =  view.findViewById(R.id.profile_audio);
        PhotoBG =  view.findViewById(R.id.profile_photo);
        TextBG = view.findViewById(R.id.profile_text);
        VideoBG = view.findViewById(R.id.profile_video);

        AudioBGShadow =  view.findViewById(R.id.profile_audio_bg);
        PhotoBGShadow =  view.findViewById(R.id.profile_photo_bg);
        TextBGShadow = view.findViewById(R.id.profile_text_bg);
        VideoBGShadow = view.findViewById(R.id.profile_video_bg);

        text_btn = view.findViewById(R.id.btn_text);
        picture_btn = view.findViewById(R.id.btn_photo);
        audio_btn = view.findViewById(R.id.btn_auido);
        video_btn = view.findViewById(R.id.btn_video);


        // The layout has not been measured yet at this point, so sizes come from the XML layout
        // params rather than from the views.
        activeButtonSize = ((LinearLayout.LayoutParams) picture_btn.getLayoutParams()).height;
        inactiveButtonSize = ((LinearLayout.LayoutParams) audio_btn.getLayoutParams()).height;
        nemelt = ((LinearLayout.LayoutParams) LeftSpace.getLayoutParams()).width;
        Nwidth = ((LinearLayout.LayoutParams) PhotoBG.getLayoutParams()).width;
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

         CurrentNum = displayMetrics.widthPixels;

        // Half the screen width less one active button and half the spacer, e.g. 1080 px wide,
        // button 60, spacer 20: 540 - 60 - 10 = 470.
        CurrentNum = (CurrentNum)/2 - activeButtonSize - nemelt/2;

        // Pages of a FragmentPagerAdapter are tagged "android:switcher:<pagerId>:<position>"
        picture_btn.setOnClickListener(view1 -> {
            MyPhotosFragment fragment = null;
            // Only a tap on the button of the page already shown, ActiveEvent 1, reaches
            // checkStatus, so the status dialog appears on that second tap; when the status is 0
            // the photo page's own add button is clicked. MarginLeft runs in every case.
            if (ActiveEvent == 1 && checkStatus()) {
                 fragment = (MyPhotosFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mViewPager.getCurrentItem());
                fragment.btnAddPhoto.performClick();
            }

                MarginLeft(1);
        });
        audio_btn.setOnClickListener(view1 -> {
            MyAudiosFragment fragment = null;
            if (ActiveEvent == 2 && checkStatus()) {
                 // Same pattern as the photo button; the pager's id is R.id.view_pager_type, so
                 // the tag matches the one built with mViewPager.getId().
                 fragment = (MyAudiosFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager_type + ":" + mViewPager.getCurrentItem());
                fragment.btnAddAudio.performClick();
            }

                MarginLeft(2);
        });
        video_btn.setOnClickListener(view1 -> {
            MyVideosFragment fragment = null;
            if (ActiveEvent == 3 && checkStatus()) {
                 fragment = (MyVideosFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager_type + ":" + mViewPager.getCurrentItem());
                fragment.btnAddVideo.performClick();
            }

                MarginLeft(3);
        });
        text_btn.setOnClickListener(view1 -> {
            MyTextsFragment fragment = null;
            if (ActiveEvent == 4 && checkStatus()) {
                fragment = (MyTextsFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager_type + ":" + mViewPager.getCurrentItem());
                fragment.btnAddText.performClick();
            }

            MarginLeft(4);
        });
        // Returning true consumes the press, which is what lets the menu receive the following
        // move and up events of the same gesture.
        rot.setOnTouchListener((v, event) -> {
            handleTouch(event);
            return true;
        });

        ContentTypesPagerAdapter adapterType = new ContentTypesPagerAdapter(getChildFragmentManager());

        // Must be assigned before MarginLeft first runs below, since MarginLeft calls
        // setCurrentItem on it.
        mViewPager = view.findViewById(R.id.view_pager_type);

        mViewPager.setAdapter(adapterType);
        // With four pages the limit is 3, so every page stays created while any one is shown.
        int limit = (adapterType.getCount() > 1 ? adapterType.getCount() - 1 : 1);
        mViewPager.setOffscreenPageLimit(limit);
        mViewPager.addOnPageChangeListener(pageChangeListener);

        // Gives the photo button its active look before MarginLeft(1) sets spacer and pager; the
        // Activate_btn call inside MarginLeft then finds currentV is already this button and does
        // not shrink it.
        Activate_btn(picture_btn);
        MarginLeft(1);
    }


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            // Maps pager position p to menu number p + 1, so a swipe on the pager moves the menu
            // too; MarginLeft's own setCurrentItem then asks for the page already selected.
            switch (position){
                case 0:
                        MarginLeft(1);
                    return;
                case 1:
                    MarginLeft(2);
                    return;
                case 2:
                    MarginLeft(3);
                    return;
                case 3:
                    MarginLeft(4);
                    return;
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Gives v the active background and a negative left margin, e.g. active 60, spacer 20: -((60 +
     * 40) - 5) = -95, shrinks the previously active button, and grows v to an activeButtonSize
     * square over 300 ms.
     */
    private void Activate_btn(View v) {
        v.setBackgroundResource(R.drawable.circle_button_background_gradient);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = (((activeButtonSize + (2 * nemelt)) - (nemelt/4))*(-1));
        v.setLayoutParams(lp);


        // The id check keeps a repeated call for the same button from shrinking it.
        if (currentV != null && currentV.getId() != v.getId()) {
            Inctivate_btn(currentV);
        }

        currentV = v;
        // expand
        Animation expand = new Animation() {
            private int mStartHeight;
            private int mStartWidth;
            private int mEndHeight;
            private int mEndWidth;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Linear blend from start to end size by the interpolated fraction; at 0.5 a 40 px
                // button growing to 60 is 50 px.
                v.getLayoutParams()
                        .height =
                        (int) (
                                mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
                v.getLayoutParams()
                        .width =
                        (int) (
                                mStartWidth + (mEndWidth - mStartWidth) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public void initialize(
                    int width,
                    int height,
                    int parentWidth,
                    int parentHeight) {
                // Start sizes are read when the animation starts rather than when it is built, so
                // an interrupted animation resumes from the button's current size. The super call
                // marks the animation initialised, so this runs once and not on every frame.
                super.initialize(width, height, parentWidth, parentHeight);
                mStartHeight = v.getMeasuredHeight();
                mStartWidth = v.getMeasuredWidth();
                mEndHeight = activeButtonSize;
                mEndWidth = activeButtonSize;
                setDuration(300);
            }
        };
        v.startAnimation(expand);
    }

    /**
     * Counterpart of Activate_btn for the button losing focus: sets the inactive background and
     * shrinks it to an inactiveButtonSize square over 300 ms.
     */
    private void Inctivate_btn(View v) {
        v.setBackgroundResource(R.drawable.ic_skin_active);
        // shrink
        Animation shrink = new Animation() {
            private int mStartHeight;
            private int mStartWidth;
            private int mEndHeight;
            private int mEndWidth;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams()
                        .height =
                        (int) (
                                mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
                v.getLayoutParams()
                        .width =
                        (int) (
                                mStartWidth + (mEndWidth - mStartWidth) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public void initialize(
                    int width,
                    int height,
                    int parentWidth,
                    int parentHeight) {
                // As in the expand animation, start sizes are read here so the shrink begins from
                // whatever size the button has when it starts.
                super.initialize(width, height, parentWidth, parentHeight);
                mStartHeight = v.getMeasuredHeight();
                mStartWidth = v.getMeasuredWidth();
                mEndHeight = inactiveButtonSize;
                mEndWidth = inactiveButtonSize;
                setDuration(300);
            }
        };
        v.startAnimation(shrink);
    }

    /**
     * Animates view's left margin from 0 to numpix over 300 ms, e.g. numpix 200 gives 100 at
     * interpolated time 0.5; the margin ends at numpix.
     */
    private void LeftMaringAnimation(View view, final int numpix) {
        Animation anm = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                lp.leftMargin = (int) (numpix * interpolatedTime);
                view.setLayoutParams(lp);
            }

        };

        anm.setDuration(300);
        view.startAnimation(anm);
    }

    /**
     * Central page switch, n being 1 photos, 2 audios, 3 videos, 4 texts. It first puts all four
     * buttons back to inactive icons, hidden shadows and Nwidth backgrounds, then the switch
     * highlights only the chosen one; a value outside 1..4 leaves all inactive and the spacer
     * margin unchanged.
     */
    private void MarginLeft(int n) {
        // ActiveEvent lets a click listener tell that its page is already the one shown.
        ActiveEvent = n;
        // The page shown, whether a button, the pager or the bottom menu chose it.
        CurrentPage = n;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) LeftSpace.getLayoutParams();

        AudioBGShadow.setVisibility(LinearLayout.INVISIBLE);
        PhotoBGShadow.setVisibility(LinearLayout.INVISIBLE);
        TextBGShadow.setVisibility(LinearLayout.INVISIBLE);
        VideoBGShadow.setVisibility(LinearLayout.INVISIBLE);
        picture_btn.setImageResource(R.drawable.ic_photos);
        text_btn.setImageResource(R.drawable.ic_pen_white_19dp);
        audio_btn.setImageResource(R.drawable.ic_audios);
        video_btn.setImageResource(R.drawable.ic_videos);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) PhotoBG.getLayoutParams();
        lp.width = Nwidth;
        PhotoBG.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) AudioBG.getLayoutParams();
        lp.width = Nwidth;
        AudioBG.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) VideoBG.getLayoutParams();
        lp.width = Nwidth;
        VideoBG.setLayoutParams(lp);
        lp = (LinearLayout.LayoutParams) TextBG.getLayoutParams();
        lp.width = Nwidth;
        TextBG.setLayoutParams(lp);
        switch (n) {
            case 1: {
                picture_btn.setImageResource(R.drawable.ic_active_photos);
                PhotoBGShadow.setVisibility(LinearLayout.VISIBLE);
                ShadowFadeInAnimation(PhotoBGShadow);
                lp = (LinearLayout.LayoutParams) PhotoBG.getLayoutParams();
                // The chosen background widens to one active button plus four spacer widths, e.g.
                // 60 + 4 * 20 = 140.
                lp.width = activeButtonSize + (nemelt * 4);
                PhotoBG.setLayoutParams(lp);
                // Each later page moves the spacer one more Nwidth to the left: with CurrentNum
                // 470 and Nwidth 100 the margins are 470, 370, 270 and 170 for pages 1 to 4.
                params.leftMargin = CurrentNum;
                Activate_btn(picture_btn);
                // If this changes the page, the pager listener calls back into MarginLeft with the
                // same n.
                mViewPager.setCurrentItem(0);

                break;
            }

            case 2: {
                audio_btn.setImageResource(R.drawable.ic_active_audios);
                AudioBGShadow.setVisibility(LinearLayout.VISIBLE);
                ShadowFadeInAnimation(AudioBGShadow);
                lp = (LinearLayout.LayoutParams) AudioBG.getLayoutParams();
                lp.width = activeButtonSize + (nemelt * 4);
                AudioBG.setLayoutParams(lp);
                params.leftMargin = CurrentNum - Nwidth;
                Activate_btn(audio_btn);
                mViewPager.setCurrentItem(1);

                break;
            }
            case 3: {
                video_btn.setImageResource(R.drawable.ic_active_videos);
                VideoBGShadow.setVisibility(LinearLayout.VISIBLE);
                ShadowFadeInAnimation(VideoBGShadow);
                lp = (LinearLayout.LayoutParams) VideoBG.getLayoutParams();
                lp.width = activeButtonSize + (nemelt * 4);
                VideoBG.setLayoutParams(lp);
                params.leftMargin = CurrentNum - (Nwidth * 2);
                Activate_btn(video_btn);
                mViewPager.setCurrentItem(2);

                break;
            }
            case 4: {
                text_btn.setImageResource(R.drawable.ic_active_text);
                TextBGShadow.setVisibility(LinearLayout.VISIBLE);
                ShadowFadeInAnimation(TextBGShadow);
                lp = (LinearLayout.LayoutParams) TextBG.getLayoutParams();
                lp.width = activeButtonSize + (nemelt * 4);
                TextBG.setLayoutParams(lp);
                params.leftMargin = CurrentNum - (Nwidth * 3);
                Activate_btn(text_btn);
                mViewPager.setCurrentItem(3);
                break;
            }
        }
        // Saved as the resting point that moveV offsets during a drag.
        CurrentLeftMargin = params.leftMargin;


        LeftSpace.setLayoutParams(params);


    }

    /**
     * Fades v from transparent to opaque over 300 ms, run right after it is made visible so the
     * shadow appears gradually.
     */
    private void ShadowFadeInAnimation(final View v) {
        Animation anm = new AlphaAnimation(0.0f, 1.0f);
        anm.setDuration(300);
        AnimationSet ans = new AnimationSet(true);
        ans.addAnimation(anm);
        v.startAnimation(ans);
    }

    /**
     * Returns true only when the stored STATUS for the user is 0 or missing. Status 1 also opens a
     * non-cancellable dialog whose yes action calls LocalAPI.activateUser; any other number
     * returns false with no dialog.
     */
    private boolean checkStatus(){
            dbHelper = KeyValueDbHelper.getInstance(getContext());
            int status = 0;
            // Values are stored as strings keyed by the user's id; a non-numeric value makes
            // Integer.parseInt throw NumberFormatException.
            KeyValueDbHelper.KeyValue sKeyV = dbHelper.getValue(mUser.getUid(), "STATUS");
            if (sKeyV != null && sKeyV.value != null) {
                status = Integer.parseInt(sKeyV.value);
            }

            if (status == 1) {
                Warning2Buttons dialog = new Warning2Buttons(getActivity(), () -> {
                    LocalAPI.activateUser(getContext(), mUser.getUid());
                });
                // The transparent window background leaves only the dialog's own layout visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCancelable(false);
                dialog.Yes_button = getResources().getString(R.string.activate_yes_btn1);
                dialog.No_button = getResources().getString(R.string.activate_no_btn);
                dialog.Title = getResources().getString(R.string.activate_warning);
                dialog.Body = getResources().getString(R.string.activate_body1);
                dialog.show();
            }
            return status == 0;
    }

    /**
     * Shifts the spacer by n pixels from the resting margin, not from its last dragged position,
     * so the menu follows the finger from the press point. A move that would leave CurrentNum - 7
     * * Nwidth to CurrentNum + Nwidth is ignored, e.g. with 470 and 100 the margin stays within
     * -230..570.
     */
    private void moveV(float n) {
        if((CurrentLeftMargin + (int) n)>(CurrentNum - Nwidth*7 -1)  && CurrentLeftMargin + (int) n <CurrentNum + Nwidth+1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) LeftSpace.getLayoutParams();
            params.leftMargin = CurrentLeftMargin + (int) n;
            LeftSpace.setLayoutParams(params);
        }

    }

    // Drags the bottom menu while moving and switches page on a swipe wider than one item
    void handleTouch(MotionEvent m) {
        int pointerCount = m.getPointerCount();

        for (int i = 0; i < pointerCount; i++) {
            switch (m.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The press point serves both the drag offset while moving and the swipe test
                    // on release.
                    last_y = (int) m.getY();
                    last_x = (int) m.getX();
                    Log.i("Down ", "x=" + last_y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive offsets raise the margin and move the menu right, toward the
                    // resting positions of earlier pages.
                    moveV(m.getX() - last_x);
                    break;
                case MotionEvent.ACTION_UP:
                    // A release more than Nwidth left of the press point advances one page, and
                    // one more than Nwidth to the right goes back one, from the page shown:
                    // MarginLeft keeps CurrentPage on it, within 1..4.
                    if ((last_x - m.getX()) > Nwidth) {
                        Log.i("LEFT ", "x=" + last_y);
                        // E.g. Nwidth 100, press at 500 and release at 350 gives 150, so page 2
                        // becomes 3; on page 4 the count stays 4 and MarginLeft(4) snaps the menu
                        // back to rest. A release within Nwidth either way changes no page.
                        if (CurrentPage < 5) {
                            if (CurrentPage < 4) {
                                CurrentPage++;
                            }
                            MarginLeft(CurrentPage);
                        }

                    } else if ((last_x - m.getX()) < (Nwidth * (-1))) {
                        Log.i("RIGHT ", "x=" + last_y);
                        // On page 1 the count stays 1 and MarginLeft(1) returns the menu to its
                        // resting margin.
                        if (CurrentPage > 0) {
                            if (CurrentPage > 1) {
                                CurrentPage--;
                            }
                            MarginLeft(CurrentPage);
                        }
                    }
                    break;

            }
        }

    }
}
