/*
 * Collects the nickname on the first pager page. onNext reads the text field when the host presses
 * next, and it either returns the text or shows a toast and returns null, which keeps
 * InputActivity on this page.
 */
package com.calririo.calririo.input;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calririo.calririo.R;
import com.calririo.calririo.dbhelper.KeyValueDbHelper;

public class FragmentInputUsername extends Fragment {
    
    public static final String TAG = "FragmentInputUsername";
    
    private KeyValueDbHelper dbHelper;
    private FirebaseUser mUser;
    
    /**
     * Bound in onViewCreated, so onNext must not run before the view exists.
     */
    private EditText editUsername;
    
    public static FragmentInputUsername newInstance() {
        Bundle args = new Bundle();
        
        FragmentInputUsername fragment = new FragmentInputUsername();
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
        // Reuses the fragment's current view if present; otherwise it inflates unattached for the
        // FragmentManager to add.
        View view = getView();
        if(view == null)
            view = inflater.inflate(R.layout.fragment_input_username, container, false);
        
        return view;
    }
    
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    
        editUsername = view.findViewById(R.id.edit_username);
    }
    
    /**
     * The text is not trimmed, so only a truly empty field is rejected; a single space, for
     * example, passes as the nickname " ".
     */
    public String onNext() {
        String username = editUsername.getText().toString();
        if(username.length() == 0) {
            Toast.makeText(getContext(), R.string.empty_name_warning, Toast.LENGTH_SHORT).show();
            // The null return is the signal for failure, and InputActivity checks it before
            // advancing the pager.
            username = null;
        }
        
        return username;
    }
}
