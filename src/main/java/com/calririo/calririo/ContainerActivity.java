/*
 * Hosts the signed-in user's five main pages in a ViewPager tied to a TabLayout of icon tabs, and
 * runs the start-up work around them. onCreate wires the views, starts a remote-config fetch and
 * an instance-id token lookup, then calls init. init sends the last known location, can run a
 * step-by-step guide overlay, builds the tabs for the current theme, schedules stored reminders
 * with AlarmManager, and checks the profile both locally and against the server. The profile
 * checks and the guide's end open GeneralSettingsActivity. The page listener, onPause and
 * onNewMatch reach child fragments by tag to pause media or refresh matches, and changeContainer
 * animates the background between story colors in the "surprise" theme.
 */
package com.calririo.calririo;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dbhelper.NotificationDbHelper;
import com.calririo.calririo.dialogbox.LocationDialog;
import com.calririo.calririo.dialogbox.Warning2Buttons;
import com.calririo.calririo.discussion.DiscussionContainerFragment;
import com.calririo.calririo.match.MatchContainerFragment;
import com.calririo.calririo.match.MatchFragment;
import com.calririo.calririo.match.NewMatchActivity;
import com.calririo.calririo.match.story.MatchStoryFragment;
import com.calririo.calririo.profile.ProfileFragment;
import com.calririo.calririo.receiver.CalririoNotificationReceiver;
import com.calririo.calririo.settings.GeneralSettingsActivity;
import com.calririo.calririo.settings.SettingsFragment;
import com.calririo.calririo.swipe.SwipeFragment;
import com.calririo.calririo.updater.ForceUpdateDialog;
import com.calririo.calririo.utils.StoryUtils;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnFoundMatchListener so SwipeFragment can report a match through onNewMatch. userId,
 * mViewPager, tabLayout and onboard must be set in onCreate before init runs, because init and
 * both listeners use them.
 */
public class ContainerActivity extends AppCompatActivity implements SwipeFragment.OnFoundMatchListener {
    public static final String TAG = "ContainerActivity";
    /**
     * Requires a signed-in user: onCreate, init, getUserData and updateToken all call
     * getCurrentUser() without a null check.
     */
    private FirebaseAuth mAuth;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Its page indices 0–4 are the same indices used by the icon arrays, the badge lookup on tab 2
     * and the guide steps.
     */
    private ViewPager mViewPager;
    private NotificationDbHelper dbHelper;
    /**
     * Assigned only in onRequestPermissionsResult, which dismisses it first, so it must already
     * hold a shown LocationDialog when a granted LOCATION_REQUEST result arrives.
     */
    private LocationDialog dialog;
    /**
     * Looked up in init and painted by changeContainer; onStart calls changeContainer, which works
     * because onCreate has already run init by then.
     */
    private LinearLayout container;

    /**
     * Guide overlay, set to GONE whenever GeneralSettingsActivity is opened from the profile
     * checks or from the guide.
     */
    LinearLayout onboard;

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares against
     * NEW_MATCH_ACTIVITY, and onRequestPermissionsResult against LOCATION_REQUEST.
     */
    public static final int INPUT_ACTIVITY = 28174;
    public static final int LOCATION_REQUEST = 21511;
    public static final int NEW_MATCH_ACTIVITY = 7742;
    public static final int GENERAL_SETTINGS = 2;

    /**
     * Firebase uid of the signed-in user, empty until onCreate sets it; it keys the local
     * key-value store, the theme lookup and the server requests.
     */
    public String userId = "";

    private TabLayout tabLayout;

    /**
     * Tab icons in page order 0–4; entry i is applied to tab i, so neither array may be longer
     * than the five tabs getCount() creates.
     */
    private int[] imgResId = {R.drawable.ic_selector_profile, R.drawable.ic_selector_swipe, R.drawable.ic_selector_match,
            R.drawable.ic_selector_discuss, R.drawable.ic_selector_settings};
    /**
     * White variants in the same page order, used by the "surprise" theme.
     */
    private int[] imgResIdW = {R.drawable.ic_selector_profile_white, R.drawable.ic_selector_swipe_white, R.drawable.ic_selector_match_white,
            R.drawable.ic_selector_discuss_white, R.drawable.ic_selector_settings_white};

    /**
     * Index into StoryUtils.backgrounds of the color last recorded by changeContainer, or -1
     * before any index is recorded; the next change animates from it.
     */
    private int prevColor = -1;

    /**
     * Guide position; the Next handler increments it before switching, so the first tap shows step
     * 1 and taps past step 7 do nothing.
     */
    int onboardStep = 0;

    /**
     * Hides the new-match badge when the match tab (position 2) is selected; onNewMatch is what
     * shows it.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getPosition() == 2) {
                // Assumes init has given every tab the custom_tablayout view; getCustomView()
                // would otherwise return null here.
                ImageView badge = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.img_tab_badge);
                badge.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) { }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // 매치스토리 화면 뜨고 눌렀을 때 pop back stack
            if (tab.getPosition() == 2 && getSupportFragmentManager().findFragmentByTag("MatchStoryFragment") != null) {
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Keeps media and tab styling in step with the visible page: each page change pauses media in
     * the story and swipe fragments, then recolors the tab bar for the new position.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            MatchStoryFragment matchStoryFragment = (MatchStoryFragment) getSupportFragmentManager().findFragmentByTag("MatchStoryFragment");
            if (matchStoryFragment != null)
                matchStoryFragment.pauseMedia();

            // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<item
            // id>", and the item id defaults to the position, so this finds the fragment for page
            // 1.
            SwipeFragment swipeFragment = (SwipeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.app_container+":"+1);
            if (swipeFragment != null)
                swipeFragment.pauseMedia();

            switch(position) {
                case 1:
                    // The offline toast is only a warning; the page is still shown.
                    if (!isNetworkAvailable(getBaseContext())) {
                        Toast.makeText(getBaseContext(), getString(R.string.network_check), Toast.LENGTH_SHORT).show();
                    }
                    // Only the swipe and match pages switch to white icons and the CalririoWhite100
                    // bar in the "surprise" theme.
                    if (LocalAPI.getTheme(getBaseContext(), userId).equals("surprise")) {
                        changeTabIconSurprise();
                        tabLayout.setBackgroundResource(R.color.CalririoWhite100);
                        break;
                    }
                    tabLayout.setBackgroundResource(R.color.CalririoWhite);
                    break;
                // In the "surprise" theme this is how the icons return to the normal set after
                // leaving page 1 or 2; in any other theme they were never swapped.
                case 0:
                case 3:
                case 4:
                    changeTabIconDefault();
                    tabLayout.setBackgroundResource(R.color.CalririoWhite);
                    break;
                case 2:
                    if (!isNetworkAvailable(getBaseContext())) {
                        Toast.makeText(getBaseContext(), getString(R.string.network_check), Toast.LENGTH_SHORT).show();
                    }
                    if (LocalAPI.getTheme(getBaseContext(), userId).equals("surprise")) {
                        changeTabIconSurprise();
                        tabLayout.setBackgroundResource(R.color.CalririoWhite100);
                        break;
                    }
                    tabLayout.setBackgroundResource(R.color.CalririoWhite);
                    break;
            }
        }
    };

    /**
     * Creates a new fragment for a position on request; FragmentPagerAdapter then keeps it in the
     * fragment manager under its switcher tag and reuses it, so getItem is not called again for a
     * page whose fragment already exists.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return ProfileFragment.newInstance();
                case 1:
                    return SwipeFragment.newInstance();
                case 2:
                    return MatchContainerFragment.newInstance();
                case 3:
                    return DiscussionContainerFragment.newInstance();
                case 4:
                    return SettingsFragment.newInstance();
                default:
                    // Not reached while getCount() returns 5.
                    return null;
            }
        }
        @Override
        public int getCount() {
            // Must stay equal to the number of entries in imgResId and imgResIdW, which init and
            // the icon helpers index by tab.
            return 5;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // No titles: each tab shows only the custom icon view set in init.
            return null;
        }
    }

    /**
     * Loops over every tab, so init must already have set a custom view on all five;
     * changeTabIconSurprise has the same precondition.
     */
    private void changeTabIconDefault() {
        for (int i = 0; i < imgResId.length; i++) {
            ImageView icon = (ImageView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.img_tab_icon);
            icon.setImageResource(imgResId[i]);
        }
    }

    private void changeTabIconSurprise() {
        for (int i = 0; i < imgResIdW.length; i++) {
            ImageView icon = (ImageView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.img_tab_icon);
            icon.setImageResource(imgResIdW[i]);
        }
    }

    /**
     * Returns the installed versionName with every ASCII letter and hyphen removed, e.g.
     * "0.3.7-beta" becomes "0.3.7", or "" when the package lookup fails. update compares the
     * result with the remote version by exact string equality.
     */
    private String getAppVersion(final Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
            version = version.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return version;
    }

    /**
     * Schedules a one-off broadcast to the receiver class carrying the built Notification; delay
     * is in milliseconds from now.
     */
    private void scheduleNotification(Notification notification, int delay, int requestCode) {
        Intent notificationIntent = new Intent(this, CalririoNotificationReceiver.class);
        notificationIntent.putExtra(CalririoNotificationReceiver.NOTIFICATION_ID, 1);
        notificationIntent.putExtra(CalririoNotificationReceiver.NOTIFICATION, notification);
        // Extras are not part of a PendingIntent's identity, so each reminder passes its own request
        // code (its row id): an equal PendingIntent would make AlarmManager.set replace the earlier
        // alarm. FLAG_UPDATE_CURRENT replaces the extras of the same reminder scheduled again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Measured on the elapsed-realtime clock, so changing the wall clock does not move the
        // alarm, and the WAKEUP type lets it fire while the device sleeps.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Builds a reminder that opens MainActivity for n = 1 and GeneralSettingsActivity for n = 0 or
     * any other value; init always passes 0.
     */
    private Notification getNotification(String title, String message, int n) {
        Intent intent;
        switch (n){
            case 0:
                intent = new Intent(this, GeneralSettingsActivity.class);
                break;
            case 1:
                intent = new Intent(this, MainActivity.class);
                break;
            default:
                intent = new Intent(this, GeneralSettingsActivity.class);
                break;
        }
        // CLEAR_TOP brings an existing instance of the target forward and finishes the activities
        // above it instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this content intent be sent once; later sends of the same
        // PendingIntent fail.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.calririo_logo);
        builder.setAutoCancel(true);
        // The pattern alternates off and on durations in ms, starting with a wait: 1 s pause, 1 s
        // buzz, 1 s pause, 1 s buzz, 1 s pause. The light blinks red, 3 s on and 3 s off.
        builder.setVibrate(new long[]{1000,1000,1000,1000,1000});
        builder.setLights(Color.RED, 3000, 3000);
        builder.setSound(defaultSoundUri);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * Decides whether the profile is incomplete, first from the local key-value store and then
     * from the server. A profile counts as incomplete when the nickname is empty, the age is below
     * 18, or either gender value is missing or "0"; a failed check opens GeneralSettingsActivity.
     */
    private void getUserData() {
        boolean gotoinput = false;
        KeyValueDbHelper helper = KeyValueDbHelper.getInstance(getApplicationContext());
        FirebaseUser user = mAuth.getCurrentUser();
        Map<String, KeyValueDbHelper.KeyValue> data = helper.loadAllValues(user.getUid());
        // A missing NICKNAME row makes data.get return null and throws here. The catch swallows
        // that, and a non-numeric AGE, leaving the flag as it stood when the exception hit.
        // Example: NICKNAME "" sets the flag, then AGE "abc" throws, and settings still opens.
        try {
            String nickname = data.get("NICKNAME").value;
            if (nickname.length() < 1) gotoinput = true;
            // A missing AGE passes here; only a stored value under 18, e.g. "17", marks the
            // profile incomplete.
            if (data.containsKey("AGE") && Integer.parseInt(data.get("AGE").value) < 18) gotoinput = true;
            if (!data.containsKey("MY_GENDER") || data.get("MY_GENDER").value.equals("0")) gotoinput = true;
            if (!data.containsKey("TARGET_GENDER") || data.get("TARGET_GENDER").value.equals("0")) gotoinput = true;
        } catch (Exception e){

        }

        // While the guide runs (isNew), its end opens the settings instead.
        if(gotoinput && getIntent().getBundleExtra("isNew") == null){
            Intent intent = new Intent(ContainerActivity.this, GeneralSettingsActivity.class);
            startActivityForResult(intent, GENERAL_SETTINGS);
            onboard.setVisibility(View.GONE);
        }

        // The server request is sent whatever the local result was, under the get_user_data
        // action; only the first element of the response's data array is read.
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", userId);

        VolleyRequest requests = new VolleyRequest();
        try {
            VolleyListener listener = new VolleyListener() {
                @Override
                public void onFetchStart() { }

                @Override
                public void onFetchComplete(JSONObject object) {
                    try {
                        // getJSONArray, getJSONObject and getString throw on a missing key or an
                        // empty array; the catch below then skips both the store writes and the
                        // check.
                        JSONArray jArr = object.getJSONArray("data");
                        JSONObject jObj = jArr.getJSONObject(0);
                        Log.d(TAG, jObj.toString());
                        String age = jObj.getString("age");
                        String gender = jObj.getString("gender");
                        String max_age = jObj.getString("max_age");
                        String min_age = jObj.getString("min_age");
                        String search_gender = jObj.getString("search_gender");
                        String nick_name = jObj.getString("nick_name");
                        // This shadows the outer flag, so the server check decides independently
                        // of the local one. Both can open GeneralSettingsActivity, unless the guide
                        // runs.
                        boolean gotoinput = false;
                        // Server values overwrite the local copies before they are checked, so the
                        // next local check in getUserData sees them.
                        helper.insertKey(userId, "NICKNAME", nick_name);
                        helper.insertKey(userId, "AGE", age);
                        helper.insertKey(userId, "MY_GENDER", gender);
                        helper.insertKey(userId, "MIN_AGE", min_age);
                        helper.insertKey(userId, "MAX_AGE", max_age);
                        helper.insertKey(userId, "TARGET_GENDER", search_gender);
                        if (nick_name.length() < 1) gotoinput = true;
                        // An empty age string passes; "17" marks the profile incomplete, and a
                        // non-numeric age throws into the catch after the store writes above have
                        // already happened.
                        if (age.length() > 0 && Integer.parseInt(age) < 18) gotoinput = true;
                        if (gender == null || gender.equals("0")) gotoinput = true;
                        if (search_gender == null || search_gender.equals("0")) gotoinput = true;

                        if(gotoinput && getIntent().getBundleExtra("isNew") == null){
                            Intent intent = new Intent(ContainerActivity.this, GeneralSettingsActivity.class);
                            startActivityForResult(intent, GENERAL_SETTINGS);
                            onboard.setVisibility(View.GONE);
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFetchFailure(String msg) { }
            };

            requests.postRequest(getApplicationContext(), "get_user_data", params, listener, "https://matchapp.example/api/v1/user_reg/index.php/user/");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs once from onCreate. The pager must have its adapter before setupWithViewPager creates
     * the tabs, and the tabs must have custom views before the listeners or icon helpers touch
     * them; getUserData runs last because it may hide the overlay and open settings.
     */
    private void init() {
        updateLocation();

        Bundle newGuide = getIntent().getBundleExtra("isNew");
        if(newGuide != null){
            mViewPager.setCurrentItem(0);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) onboard.getLayoutParams();
            // Negative top margin: ceil(25 dp in px) minus the screen height in px, from the
            // system display metrics. Example: density 3.0 and 2,000 px tall gives 75 − 2,000 =
            // −1,925, moving the overlay up by all but 75 px of the screen height.
            int h = (int) Math.ceil(25 * Resources.getSystem().getDisplayMetrics().density) - Resources.getSystem().getDisplayMetrics().heightPixels;
            param.setMargins(0, h, 0, 0);
            onboard.setLayoutParams(param);

            final ImageButton mNext = findViewById(R.id.btn_next);
            // Tapping the overlay itself asks whether to end the guide. The dialog cannot be
            // cancelled, so a button must be pressed; the callback passed to it opens settings and
            // hides the overlay.
            onboard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Warning2Buttons dialog = new Warning2Buttons(ContainerActivity.this, () -> {
                        Intent intent = new Intent(ContainerActivity.this, GeneralSettingsActivity.class);
                        startActivityForResult(intent, GENERAL_SETTINGS);
                        onboard.setVisibility(View.GONE);
                    });
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setCancelable(false);

                    dialog.Yes_button = getResources().getString(R.string.onboard_finish_yes);
                    dialog.No_button = getResources().getString(R.string.onboard_finish_no);
                    dialog.Title = getResources().getString(R.string.activate_warning);
                    dialog.Body = getResources().getString(R.string.onboard_finish);
                    dialog.show();

                    // Shown as soon as the dialog opens, before any button is pressed.
                    Toast.makeText(getApplicationContext(), "Finish onboard guide.", Toast.LENGTH_LONG).show();

                }
            });

            final LinearLayout mButton1 = findViewById(R.id.onBoardbutton1);
            final LinearLayout mButton2 = findViewById(R.id.onBoardbutton2);
            final LinearLayout mButton3 = findViewById(R.id.onBoardbutton3);
            final ImageButton mButton4 = findViewById(R.id.onBoardbutton4);
            final ImageButton mButton5 = findViewById(R.id.onBoardbutton5);
            final LinearLayout mButton6 = findViewById(R.id.onBoardbutton6);
            final ImageView onBoard_icon = findViewById(R.id.onboard_icon);
            final TextView onBoard_text = findViewById(R.id.onboard_text);

            // Each tap advances one step. Steps 1–3 highlight buttons 1–3 and show pages 0, 1 and
            // 2; steps 4 and 5 show the swipe page, make buttons 4 and 5 visible and highlight 4,
            // then 5. Step 7 opens settings and hides the overlay.
            mNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onboardStep++;
                    switch (onboardStep){
                        // Not reached by taps, since onboardStep starts at 0 and is incremented
                        // before the switch.
                        case 0:
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_welocme));
                            mViewPager.setCurrentItem(0);
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.calririo_logo));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 1:
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_1));
                            mViewPager.setCurrentItem(0);
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_active_pink));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoPink));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 2:
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_2));
                            mViewPager.setCurrentItem(1);
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_swipe_active_pink));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoPink));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 3:
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_3));
                            mViewPager.setCurrentItem(2);
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_match_active_pink));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoPink));
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 4:
                            mViewPager.setCurrentItem(1);
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_4));
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_cancel_pink));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton4.setBackground(getResources().getDrawable(R.drawable.circle_button_background_pink));
                            mButton5.setBackground(getResources().getDrawable(R.drawable.circle_button_background_white));
                            mButton4.setVisibility(View.VISIBLE);
                            mButton5.setVisibility(View.VISIBLE);
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 5:
                            mViewPager.setCurrentItem(1);
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_5));
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_like_pink));
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton4.setBackground(getResources().getDrawable(R.drawable.circle_button_background_white));
                            mButton5.setBackground(getResources().getDrawable(R.drawable.circle_button_background_pink));
                            mButton4.setVisibility(View.VISIBLE);
                            mButton5.setVisibility(View.VISIBLE);
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            break;
                        case 6:
                            onBoard_text.setText(getResources().getString(R.string.onborad_text_6));
                            // Step 6 highlights mButton6 with the settings icon and moves the
                            // pager to the settings page.
                            mViewPager.setCurrentItem(4);
                            onBoard_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_active_pink));
                            mButton4.setVisibility(View.INVISIBLE);
                            mButton5.setVisibility(View.INVISIBLE);
                            mButton1.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton2.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton3.setBackgroundColor(getResources().getColor(R.color.CalririoWhite));
                            mButton6.setBackgroundColor(getResources().getColor(R.color.CalririoPink));
                            break;
                        // Ends the guide the same way as the overlay dialog's callback.
                        case 7:
                            Intent intent = new Intent(ContainerActivity.this, GeneralSettingsActivity.class);
                            startActivityForResult(intent, GENERAL_SETTINGS);
                            onboard.setVisibility(View.GONE);
                            break;
                        // Taps after step 7 change nothing; by then the overlay is already hidden.
                        default:
                            break;
                    }
                }
            });
        }

        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With 5 pages the limit becomes 4, so every page fragment stays created and the tag
        // lookups for the swipe fragment keep working from any page.
        int offScreenPageLimit = 1;
        if (mSectionsPagerAdapter.getCount() > 1) {
            offScreenPageLimit = mSectionsPagerAdapter.getCount() - 1;
        }
        mViewPager.setOffscreenPageLimit(offScreenPageLimit);


        // Tab layout setting
        tabLayout.setupWithViewPager(mViewPager, false);
        container = findViewById(R.id.container);

        // The first page's bar colors are set here, because pageChangeListener is attached only
        // after the start page is selected below and does not run for it.
        if (LocalAPI.getTheme(this, userId).equals("surprise")) {

            for (int i = 0; i < imgResIdW.length; i++) {
                // custom_tablayout provides the img_tab_icon and img_tab_badge views that the icon
                // helpers, onTabSelected and onNewMatch look up.
                tabLayout.getTabAt(i).setCustomView(R.layout.custom_tablayout);
                ImageView icon = (ImageView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.img_tab_icon);
                icon.setImageResource(imgResIdW[i]);
            }
            tabLayout.setBackgroundResource(R.color.CalririoWhite100);
        }
        else {
            for (int i = 0; i < imgResId.length; i++) {
                tabLayout.getTabAt(i).setCustomView(R.layout.custom_tablayout);
                ImageView icon = (ImageView) tabLayout.getTabAt(i).getCustomView().findViewById(R.id.img_tab_icon);
                icon.setImageResource(imgResId[i]);
            }
            tabLayout.setBackgroundResource(R.color.CalririoWhite);
        }

        // Opens on the swipe page (1), or on the match page (2) when the launching intent's action
        // is "Match".
        int setPage = 1;
        if ((getIntent().getAction() != null) && getIntent().getAction().equals("Match")) {
            setPage = 2;
        }
        mViewPager.setCurrentItem(setPage);
        mViewPager.addOnPageChangeListener(pageChangeListener);


        /** Read notification from database and schedule all with alarm manager **/
        dbHelper = NotificationDbHelper.getInstance(this);
        // Each stored row whose count is still below repeat is scheduled on every run of init, and
        // its count is raised, so a row with repeat 3 is scheduled on at most three runs.
        ArrayList<NotificationDbHelper.Notifications> notifications = dbHelper.readAllNotifications(mAuth.getCurrentUser().getUid());
        if (notifications.size() > 0) {
            for (NotificationDbHelper.Notifications n : notifications) {
                if (n.repeat > n.count) {
                    // The cast applies to timeminutes alone and the product uses int arithmetic:
                    // 30 minutes gives 1,800,000 ms, and values above 35,791 minutes exceed the
                    // int range.
                    int milliseconds = (int) n.timeminutes * 60 * 1000;
                    Log.e(""+n.title, n.body+" - "+milliseconds);
                    Notification notification = getNotification(n.title, n.body, 0);
                    // The row id is the alarm's request code, keeping alarms for different rows
                    // apart.
                    scheduleNotification(notification, milliseconds, n.id);
                    dbHelper.NotificationAddCount(n.id);
                }
            }
        } else {
            // With no stored rows nothing is scheduled on this run; LocalAPI.getNotifications is
            // called instead.
            LocalAPI.getNotifications(this, mAuth.getCurrentUser().getUid());
        }
        getUserData();
    }


    /** CHECK APP VERSION AND UPDATE **/
    private void update() {
        // These reads return the already activated values, or the defaults from onCreate;
        // activateFetched runs afterwards, so a config fetched now first takes effect on the next
        // call.
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        final boolean forceUpdateRequired = remoteConfig.getBoolean("force_update_required");
        final String forceUpdateUrl       = remoteConfig.getString("force_update_url");
        final String forceUpdateVersion   = remoteConfig.getString("force_update_version");

        // Any difference triggers the dialog, not only an older install: with the flag true and
        // remote "0.3.8", both "0.3.7" and "0.3.9" get it.
        if (forceUpdateRequired && !forceUpdateVersion.equals(getAppVersion(this))) {
            ForceUpdateDialog dialogFragment;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            dialogFragment = ForceUpdateDialog.newInstance(forceUpdateUrl);
            // Not cancelable, so back and outside taps cannot close it.
            dialogFragment.setCancelable(false);
            dialogFragment.show(ft, "ForceUpdateDialog");
        }
        remoteConfig.activateFetched();
    }


    /**
     * Sends the last known position to the server, only when the user's "location" setting is "on"
     * and fine-location permission is already granted; it never asks for permission itself.
     */
    private void updateLocation() {
        KeyValueDbHelper helper = KeyValueDbHelper.getInstance(this);
        KeyValueDbHelper.KeyValue val = helper.getValue(userId, "location");
        if (val != null && val.value.equals("on")) {
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "permission granted");
                FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
                // Bound to this activity, so the listener is removed when the activity stops.
                // getLastLocation can yield null, e.g. without a recent fix, which is only logged.
                locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            Map<String, String> params = new HashMap<>();
                            params.put("fb_id", userId);
                            params.put("lat", String.valueOf(location.getLatitude()));
                            params.put("lon", String.valueOf(location.getLongitude()));

                            VolleyRequest request = new VolleyRequest();
                            try {
                                VolleyListener listener = new VolleyListener() {
                                    @Override public void onFetchStart() { }
                                    // Response and failure are ignored; nothing is retried.
                                    @Override public void onFetchComplete(JSONObject object) { }
                                    @Override public void onFetchFailure(String msg) { }
                                };
                                request.postRequest(getApplicationContext(), "update_user", params, listener, "https://matchapp.example/api/v1/user_reg/index.php/user/");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "location null");
                        }
                    }
                });
            } else {
                Log.d(TAG, "permission not granted");
            }
        }
    }

    /**
     * Posts the instance-id token for the user with the same update_user action; results are
     * ignored, so a failed post is not retried here.
     */
    private void updateToken(String token) {
        FirebaseUser user = mAuth.getCurrentUser();
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", user.getUid());
        params.put("token", token);

        VolleyRequest request = new VolleyRequest();
        try {
            VolleyListener listener = new VolleyListener() {
                @Override public void onFetchStart() { }
                @Override public void onFetchComplete(JSONObject object) { }
                @Override public void onFetchFailure(String msg) { }
            };
            request.postRequest(getApplicationContext(), "update_user", params, listener, "https://matchapp.example/api/v1/user_reg/index.php/user/");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports connected; used only for the offline
     * toasts.
     */
    public boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After NewMatchActivity returns OK, scroll smoothly to the match page.
        if (requestCode == NEW_MATCH_ACTIVITY && resultCode == RESULT_OK) {
            mViewPager.setCurrentItem(2, true);
        }
        // Every result, whatever its request code, is also passed to each fragment in the
        // activity's fragment manager, so page fragments see results of activities started from
        // here.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for (Fragment f : fragmentList) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user: getCurrentUser() must not be null here.
        userId = mAuth.getCurrentUser().getUid();
        Log.d(TAG, "~~~~UID :"+mAuth.getCurrentUser().getUid());

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.app_container);
        tabLayout = findViewById(R.id.sliding_tabs);

        onboard = findViewById(R.id.onBoard);

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaults = new HashMap<String, Object>();
        defaults.put("force_update_required", false);
        // Defaults apply until a fetched config is activated; with force_update_required false, no
        // dialog appears.
        defaults.put("force_update_version", "0.3.7");
        defaults.put("force_update_url", "https://play.google.com/store/apps/details?id=com.calririo.calririo");
        remoteConfig.setDefaults(defaults);

        // 60 is the cache expiration in seconds: cached values fetched less than a minute ago are
        // reused instead of contacting the server.
        remoteConfig.fetch(60).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    update();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // Without a token nothing is sent.
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new Instance ID token
                final String token = task.getResult().getToken();
                updateToken(token);
            }
        });
        init();
    }


    @Override
    public void onNewMatch() {
        Log.d(TAG, "New match");

        ImageView badge = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.img_tab_badge);
        badge.setVisibility(View.VISIBLE);
        MatchFragment matchFragment = (MatchFragment) getSupportFragmentManager().findFragmentByTag("MatchFragment");
        if(matchFragment != null) {
            matchFragment.readMatches();
            getSupportFragmentManager().popBackStack();
        }
        Intent intent = new Intent(this, NewMatchActivity.class);
        startActivityForResult(intent, NEW_MATCH_ACTIVITY);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MatchStoryFragment matchStoryFragment = (MatchStoryFragment) getSupportFragmentManager().findFragmentByTag("MatchStoryFragment");
        if (matchStoryFragment != null)
            matchStoryFragment.pauseMedia();

        SwipeFragment swipeFragment = (SwipeFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.app_container+":"+1);
        if (swipeFragment != null)
            swipeFragment.pauseMedia();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialog.dismiss();
                if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    FragmentManager fm = getSupportFragmentManager();
                    dialog = LocationDialog.newInstance();
                    dialog.setCancelable(false);
                    dialog.show(fm, null);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        changeContainer(prevColor);
    }

    /**
     * Takes an index into StoryUtils.backgrounds. In the "surprise" theme, calls while prevColor
     * is -1 only paint the last background color and record the index; later calls fade from the
     * recorded color to the new one over 500 ms. Example: changeContainer(2) paints the last color
     * and stores 2, then changeContainer(3) fades backgrounds[2] into backgrounds[3].
     */
    public void changeContainer(int colorId) {
        if (LocalAPI.getTheme(this, userId).equals("surprise")) {
            if (prevColor == -1) {
                container.setBackgroundColor(getResources().getColor(StoryUtils.backgrounds[StoryUtils.backgrounds.length - 1]));
            }
            else {
                int prevColorId = getResources().getColor(StoryUtils.backgrounds[prevColor]);
                int nextColorId = getResources().getColor(StoryUtils.backgrounds[colorId]);
                // ArgbEvaluator interpolates alpha, red, green and blue separately between the two
                // colors.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), prevColorId, nextColorId);
                colorAnimation.setDuration(500); // milliseconds
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        container.setBackgroundColor((int) colorAnimation.getAnimatedValue());
                    }
                });
                colorAnimation.start();
            }
            // The stored index is read as the start color on the next call, so it must be a valid
            // index or -1.
            prevColor = colorId;
        } else {
            // Other themes paint plain white and leave prevColor unchanged.
            container.setBackgroundColor(Color.WHITE);
        }
    }
}
