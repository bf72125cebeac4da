/*
 * Shows the location input layout and does nothing else: it takes no arguments, keeps no state and
 * has no onNext method. InputAdapter does not list it among its three pages.
 */
package com.calririo.calririo.input;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calririo.calririo.R;

public class FragmentLocation extends Fragment {
    
    public static FragmentLocation newInstance() {
        Bundle args = new Bundle();
        
        FragmentLocation fragment = new FragmentLocation();
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns the existing view if the fragment has one; otherwise it inflates the layout
        // without attaching it.
        View view = getView();
        if(view == null)
            view = inflater.inflate(R.layout.fragment_input_location, container, false);
        
        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
