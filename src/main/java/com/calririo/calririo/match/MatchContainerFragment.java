/*
 * Hosts a MatchFragment in its match_container_frame. Each time its view is created it builds a
 * new MatchFragment and puts it in place with a replace transaction under the MatchFragment tag.
 */
package com.calririo.calririo.match;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calririo.calririo.R;

public class MatchContainerFragment extends Fragment {

    private MatchFragment matchFragment;

    /**
     * Fragments are recreated through this public no-argument constructor, so any setup has to go
     * through newInstance and the arguments bundle.
     */
    public MatchContainerFragment() {

    }

    public static MatchContainerFragment newInstance() {
        Bundle args = new Bundle();
        MatchContainerFragment fragment = new MatchContainerFragment();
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
        // On a first creation getView is still null, so this branch inflates tab_fragment_match.
        View view = getView();
        if (view != null) {
            return view;
        } else {
            return inflater.inflate(R.layout.tab_fragment_match, container, false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation; replace takes out a MatchFragment (and story) left in the
        // frame by an earlier view or restored with the activity, so one stays under the tag.
        matchFragment = MatchFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.match_container_frame, matchFragment, "MatchFragment").commit();
    }

}
