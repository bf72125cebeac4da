/*
 * Runs a three-page signup wizard (nickname, own gender, target gender) inside a pager that cannot
 * be swiped, so only the next and back buttons move between pages. On next, the listener finds the
 * current page's fragment, calls its onNext, and advances only on a non-null result. After page 2
 * it posts all three values to the server. On success it sets the Firebase display name, caches
 * the values locally under the user's uid and returns RESULT_OK; on failure it returns
 * RESULT_CANCELED.
 */
package com.calririo.calririo.input;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.calririo.calririo.LocalAPI;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.volley.VolleyListener;
import com.calririo.calririo.volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InputActivity extends AppCompatActivity {
    
    private static final String TAG = "InputActivity";
    
    /**
     * These hold the values gathered from each page; updateProfile reads all three once page 2
     * returns its result.
     */
    private String nickname;
    private String myGender;
    private String targetGender;
    
    private KeyValueDbHelper dbHelper;
    private FirebaseUser mUser;
    
    private NonSwipeableViewPager mViewPager;
    
    private ImageButton imgBackButton;
    private Button btnNext;
    private ProgressBar inputProgress;
    
    View.OnClickListener buttonClickListener = view -> {
        switch(view.getId()) {
            case R.id.btn_next:
                // Builds the tag FragmentPagerAdapter gives its fragments,
                // "android:switcher:<pager id>:<position>"; if the page has not been created yet
                // the lookup gives null and the tap does nothing.
                Fragment nextFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager_input + ":" + mViewPager.getCurrentItem());
                if(nextFragment == null)
                    break;
                
                // Each case casts to the class that InputAdapter.getItem returns at that position,
                // so reordering the pages means changing both places.
                switch(mViewPager.getCurrentItem()) {
                    case 0:
                        nickname = ((FragmentInputUsername) nextFragment).onNext();
                        if(nickname != null) {
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            // The progress value is the 1-based page number out of a maximum of 3,
                            // so moving to page 1 shows 2.
                            inputProgress.setProgress(2);
                        }
                        break;
                    case 1:
                        myGender = ((FragmentInputGender) nextFragment).onNext();
                        if(myGender != null) {
                            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
                            inputProgress.setProgress(3);
                        }
                        break;
                    case 2:
                        targetGender = ((FragmentInputTargetGender) nextFragment).onNext();
                        // Only the last page submits; the pager never advances past index 2.
                        if(targetGender != null)
                            updateProfile();
                        break;
                 }
                
                break;
            case R.id.img_back_button:
                if(mViewPager.getCurrentItem() != 0) {
                    // The progress is set before the pager moves back, so the current 0-based
                    // index equals the new 1-based page number: from page 2 (progress 3) it
                    // becomes 2.
                    inputProgress.setProgress(mViewPager.getCurrentItem());
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
                }
                break;
        }
    };
    
    /**
     * Sends fb_id, nick_name, gender and search_gender as POST parameters to the update_user
     * endpoint. The listener's callbacks then end the activity with a result code.
     */
    private void updateProfile() {
        Map<String, String> params = new HashMap<>();
        params.put("fb_id", mUser.getUid());
        params.put("nick_name", nickname);
        params.put("gender", myGender);
        params.put("search_gender", targetGender);
        
        VolleyRequest volleyRequest = new VolleyRequest();
    
        try {
            volleyRequest.postRequest(getApplicationContext(), "update_user", params,
                    new VolleyListener() {
                        @Override
                        public void onFetchStart() { }
    
                        @Override
                        public void onFetchComplete(JSONObject response) {
                            UserProfileChangeRequest profileUpdate = new UserProfileChangeRequest.Builder()
                                    .setDisplayName(nickname)
                                    .build();
                            mUser.updateProfile(profileUpdate);
    
                            // Stores each value under the user's uid, so values kept for different
                            // accounts don't overwrite each other.
                            dbHelper.insertKey(mUser.getUid(), "NICKNAME", nickname);
                            dbHelper.insertKey(mUser.getUid(), "MY_GENDER", myGender);
                            dbHelper.insertKey(mUser.getUid(), "TARGET_GENDER", targetGender);
                            // The result code tells the launching activity whether the profile was
                            // saved; failure also finishes the activity, so the user cannot retry
                            // here.
                            setResult(RESULT_OK);
                            finish();
                        }
    
                        @Override
                        public void onFetchFailure(String msg) {
                            Log.d(TAG, msg);
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }, "https://app.example/api/v1/user_reg/index.php/user/");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public void hideKeyboard(View view) {
        LocalAPI.hideKeyboards(this);
    }
    
    /**
     * Left empty so the system back key does nothing; img_back_button is the only way to go to an
     * earlier page.
     */
    @Override
    public void onBackPressed() { }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);
        
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        dbHelper = KeyValueDbHelper.getInstance(getApplicationContext());
        
        imgBackButton = findViewById(R.id.img_back_button);
        imgBackButton.setOnClickListener(buttonClickListener);
        
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(buttonClickListener);
        
        inputProgress = findViewById(R.id.input_progress);
        
        mViewPager = findViewById(R.id.view_pager_input);
        
        InputAdapter inputAdapter = new InputAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(inputAdapter);
        // With 3 pages the limit is 2, so all pages stay alive together. This keeps
        // findFragmentByTag able to find each one and keeps their fields.
        mViewPager.setOffscreenPageLimit(inputAdapter.getCount() > 1 ? inputAdapter.getCount() - 1 : 1);
        
        // Maximum 3 and starting value 1 match the 1-based page numbering used in the click
        // listener.
        inputProgress.setMax(inputAdapter.getCount());
        inputProgress.setProgress(1);
    }
    
    private class InputAdapter extends FragmentPagerAdapter {
        
        public InputAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            return 3;
        }
        
        /**
         * Positions 0 to 2 match the casts in the next handler; getCount returns 3, so the null
         * default is never requested.
         */
        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0:
                    return FragmentInputUsername.newInstance();
                case 1:
                    return FragmentInputGender.newInstance();
                case 2:
                    return FragmentInputTargetGender.newInstance();
                default:
                    return null;
            }
        }
    }
}
