/*
 * Collects the user's own gender through two image buttons that act as a radio pair, and reports
 * the choice as a code string when the host asks for it. A tap on either button swaps the two
 * images and sets isFemale. onViewCreated replays a click on the current choice so the images
 * match the flag. InputActivity reads the result through onNext on pager page 1.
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

/**
 * Second page of the signup pager (after FragmentInputUsername): lets the user pick their own
 * gender with two image buttons acting as a radio pair.
 */
public class FragmentInputGender extends Fragment {
    
    public static final String TAG = "FragmentInputGender";
    
    /**
     * Kept on the fragment instance and never written to savedInstanceState, so it survives a
     * rebuilt view but resets to false (male) if the fragment object is recreated.
     */
    private boolean isFemale;
    
    private KeyValueDbHelper dbHelper;
    private FirebaseUser mUser;
    
    private ImageButton btnMale;
    private ImageButton btnFemale;
    
    /**
     * Shared by both buttons: any view other than btnFemale counts as male, so the else branch is
     * what a tap on btnMale reaches.
     */
    View.OnClickListener genderClickListener = view -> {
        if(view.getId() == btnFemale.getId()) {
            btnFemale.setImageResource(R.drawable.ic_skin_active);
            btnMale.setImageResource(R.drawable.ic_skin_inactive);
            isFemale = true;
        } else {
            btnFemale.setImageResource(R.drawable.ic_skin_inactive);
            btnMale.setImageResource(R.drawable.ic_skin_active);
            isFemale = false;
        }
    };
    
    /**
     * Passes an empty Bundle, so the fragment takes no arguments.
     */
    public static FragmentInputGender newInstance() {
        Bundle args = new Bundle();
        
        FragmentInputGender fragment = new FragmentInputGender();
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
        // Returns the view the fragment still holds if there is one; otherwise it inflates without
        // attaching, leaving the FragmentManager to add it to container.
        View view = getView();
        if(view == null)
            view = inflater.inflate(R.layout.fragment_input_gender, container, false);
        
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        btnMale = view.findViewById(R.id.radio_male);
        btnFemale = view.findViewById(R.id.radio_female);
        btnMale.setOnClickListener(genderClickListener);
        btnFemale.setOnClickListener(genderClickListener);
        
        // Shows the current choice, male by default, so onNext always has a defined choice even if
        // the user never taps.
        (isFemale ? btnFemale : btnMale).performClick();
    }
    
    /**
     * Maps female to "2" and male to "1" and never returns null, so InputActivity's null check for
     * page 1 always passes; with no taps it returns "1".
     */
    public String onNext() {
        return isFemale ? "2" : "1";
    }
}
