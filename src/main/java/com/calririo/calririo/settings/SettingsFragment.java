/*
 * Shows the settings tab: the user's display name, a random avatar picked by the stored gender,
 * and buttons for general settings, log out, privacy and feedback. onCreate caches the Firebase
 * user and the key-value store. onViewCreated binds the views and does the first fill, and onStart
 * refreshes the name and avatar on each start. Privacy and feedback share one path that opens a
 * web page in WebViewDialog.
 */
package com.calririo.calririo.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.ContainerActivity;
import com.calririo.calririo.MainActivity;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;
import com.calririo.calririo.dialogbox.WebViewDialog;
import com.calririo.calririo.utils.StoryUtils;

import java.util.Random;

public class SettingsFragment extends Fragment {
        private TextView txtNickName;
        private Button btnGeneral;
        private Button btnLogout;
        private Button btnPrivacy;
        private Button btnTerms;
        private Button btnNotication;

        private Button btnFeedback;
        private Button btnReport;
        private Button btnGetHelp;
        private ImageView img_profile;

        private FirebaseAuth mAuth;
        private FirebaseUser mUser;
        private KeyValueDbHelper dbHelper;

        /**
         * The arguments bundle is empty; it is set so the fragment has arguments like any other
         * instance.
         */
        public static SettingsFragment newInstance() {
            Bundle args = new Bundle();
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mAuth = FirebaseAuth.getInstance();
            // The user is read once here; onViewCreated and onStart use this cached value without
            // reading it again.
            mUser = mAuth.getCurrentUser();
            dbHelper = KeyValueDbHelper.getInstance(getContext());
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // An existing view is returned as is. Otherwise the layout is inflated without
            // attaching it, since the fragment manager adds the returned view to the container.
            View v = getView();
            if(v == null) {
                v = inflater.inflate(R.layout.tab_fragment_settings, container, false);
            }
            return v;
        }

        @Override
        public void onStart() {
            super.onStart();
            try {
                // A stored value of "2" picks a random picture from girlsPic, and any other value
                // picks from boysPic. A missing row or null value leaves the current image. Any
                // exception here is printed, and the name below is still set.
                KeyValueDbHelper.KeyValue gender = dbHelper.getValue(mUser.getUid(),"MY_GENDER");
                if(gender!=null && gender.value!=null) {
                    if(gender.value.equals("2")) {
                        // nextInt(length) returns an index from 0 to length-1, so with 5 pictures
                        // it is one of 0 to 4.
                        int randomNum = new Random().nextInt((StoryUtils.girlsPic.length));
                        img_profile.setImageResource (StoryUtils.girlsPic[randomNum]);
                    }
                    else {
                        int randomNum = new Random().nextInt((StoryUtils.boysPic.length));
                        img_profile.setImageResource (StoryUtils.boysPic[randomNum]);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            txtNickName.setText(mUser.getDisplayName());
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            img_profile = view.findViewById(R.id.img_profile);
            // img_profile is bound just above, and onStart relies on that because onViewCreated
            // runs before onStart.
            KeyValueDbHelper.KeyValue gender = dbHelper.getValue(mUser.getUid(),"MY_GENDER");
            if(gender!=null && gender.value!=null) {
                if(gender.value.equals("2")) {
                    int randomNum = new Random().nextInt((StoryUtils.girlsPic.length));
                    img_profile.setImageResource (StoryUtils.girlsPic[randomNum]);

                }
                else {
                    int randomNum = new Random().nextInt((StoryUtils.boysPic.length));
                    img_profile.setImageResource (StoryUtils.boysPic[randomNum]);
                }

            }
            txtNickName = view.findViewById(R.id.txt_nickname);
            txtNickName.setText(mUser.getDisplayName());

            // Four buttons are bound here, and all of them share the one listener below.
            btnGeneral = view.findViewById(R.id.btn_general);
            btnLogout = view.findViewById(R.id.btn_log_out);
            btnPrivacy = view.findViewById(R.id.btn_privacy);
            btnFeedback = view.findViewById(R.id.btn_feedback);

            btnGeneral.setOnClickListener(clickListener);
            btnLogout.setOnClickListener(clickListener);
            btnPrivacy.setOnClickListener(clickListener);
            btnFeedback.setOnClickListener(clickListener);

        }
        /**
         * The listener dispatches on the clicked view's id. General settings and log out return
         * early. Privacy and feedback only set URL and fall through to the shared WebViewDialog
         * launch. Any other id returns, so the dialog never opens with the empty URL.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                String URL = "";
                switch (v.getId()) {
                    case R.id.btn_general:
                        intent = new Intent(getContext(), GeneralSettingsActivity.class);
                        // The result comes back to this fragment's onActivityResult under
                        // ContainerActivity.GENERAL_SETTINGS.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                       Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(intent, ContainerActivity.GENERAL_SETTINGS);
                        return;

                    case R.id.btn_log_out:
                        // Signs out of both Firebase and the Facebook login before going to
                        // MainActivity. The current activity is then finished so Back does not
                        // return to the signed-in screens.
                        mAuth.signOut();
                        LoginManager.getInstance().logOut();
                        intent = new Intent(getContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                       Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivity(intent);
                        getActivity().finish();
                        return;


                    case R.id.btn_privacy:
                        URL = "https://calririo.io/privacy_policy.php";
                        break;

                    case R.id.btn_feedback:
                        URL = "https://calririo.io/survey.php";
                        break;

                    default:
                        return;
                }
                intent = new Intent(getContext(), WebViewDialog.class);
                intent.putExtra("URL",URL);
                startActivity(intent);
            }
        };

    }
