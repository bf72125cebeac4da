/*
 * Collects the gender the user wants to match with, through two image buttons that act as a radio
 * pair, and returns it as a code string on request. Each tap swaps the images and sets isFemale.
 * onViewCreated replays a click so the display matches the flag. InputActivity reads it through
 * onNext on page 2, the last page, before it submits the profile.
 */
package com.calririo.calririo.input;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;

public class FragmentInputTargetGender extends Fragment {
    
    /**
     * Defaults to false (male). It lives only on the instance and is not saved in the Bundle, so a
     * recreated fragment starts at male again.
     */
    private boolean isFemale;
    
    private KeyValueDbHelper dbHelper;
    private FirebaseUser mUser;
    
    private ImageButton imgBtnMale;
    private ImageButton imgBtnFemale;
    
    /**
     * Any view other than imgBtnFemale takes the male branch, so both buttons can share this one
     * listener.
     */
    View.OnClickListener targetGenderClickListener = view -> {
        if(view.getId() == imgBtnFemale.getId()) {
            imgBtnFemale.setImageResource(R.drawable.ic_skin_active);
            imgBtnMale.setImageResource(R.drawable.ic_skin_inactive);
            isFemale = true;
        } else {
            imgBtnFemale.setImageResource(R.drawable.ic_skin_inactive);
            imgBtnMale.setImageResource(R.drawable.ic_skin_active);
            isFemale = false;
        }
    };
    
    public static FragmentInputTargetGender newInstance() {
        Bundle args = new Bundle();
        
        FragmentInputTargetGender fragment = new FragmentInputTargetGender();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        dbHelper = KeyValueDbHelper.getInstance(getContext());
        mUser = FirebaseAuth.getInstance().getCurrentUser();
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses an existing view; otherwise it inflates unattached, because the FragmentManager
        // adds it to container.
        View view = getView();
        if(view == null)
            view = inflater.inflate(R.layout.fragment_input_target_gender, container, false);
        
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        imgBtnMale = view.findViewById(R.id.radio_target_male);
        imgBtnFemale = view.findViewById(R.id.radio_target_female);
        imgBtnMale.setOnClickListener(targetGenderClickListener);
        imgBtnFemale.setOnClickListener(targetGenderClickListener);
    
        // Shows the current choice, male by default, so a value is set before the user interacts.
        (isFemale ? imgBtnFemale : imgBtnMale).performClick();
    }
    
    /**
     * Uses the same codes as FragmentInputGender ("2" female, "1" male) and is never null, so
     * reaching page 2 and pressing next always triggers updateProfile.
     */
    public String onNext() {
        return isFemale ? "2" : "1";
    }
}
