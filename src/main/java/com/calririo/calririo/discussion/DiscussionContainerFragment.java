/*
 * Hosts two pages in a NonSwipeableViewPager, the private discussion list at index 0 and the
 * public one at index 1, and switches between them with a pair of toggle buttons kept mutually
 * exclusive. A floating button opens NewDiscussionActivity for a result under request code
 * DISCUSSION. That result comes back to this fragment, so onActivityResult passes it on to every
 * child fragment. The toggles are wired in onViewCreated after viewPager is assigned, because the
 * shared listener uses it.
 */
package com.calririo.calririo.discussion;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.calririo.calririo.R;
import com.calririo.calririo.input.NonSwipeableViewPager;

import java.util.List;

/**
 * Container fragment for {@link DiscussionPrivateFragment} & {@link DiscussionPublicFragment}
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DiscussionContainerFragment extends Fragment {

    public static final String TAG = "DiscussionContaFragment";
    // Request code for NewDiscussionActivity; the child fragments receive it unchanged through
    // onActivityResult.
    public static final int DISCUSSION = 1852;


    private ToggleButton    btnPublic, btnMine;
    private FloatingActionButton btnNewDiscussion;
    private NonSwipeableViewPager viewPager;

    public DiscussionContainerFragment() { }

    public static DiscussionContainerFragment newInstance(){
        Bundle args = new Bundle();


        DiscussionContainerFragment fragment = new DiscussionContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    // Keeps the two toggles opposite and picks the page from the one that changed. Mine on or
    // public off goes to page 0, while mine off or public on goes to page 1. For example, tapping
    // public while mine is on gives public isChecked true, so mine is set off and page 1 is shown.
    // Setting the other toggle fires this listener again, but CompoundButton only notifies on a
    // real change, so the nested call changes nothing more and the recursion stops after one
    // level.
    CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) ->{
        if(buttonView.getId() == btnMine.getId()){
            btnMine.setChecked(isChecked);
            btnPublic.setChecked(!isChecked);
            if(!isChecked){
                viewPager.setCurrentItem(1);
                return;
            }
        }
        else {
            btnMine.setChecked(!isChecked);
            btnPublic.setChecked(isChecked);
            if(isChecked){
                viewPager.setCurrentItem(1);
                return;
            }
        }
        // Reached when mine is now on or public is now off.
        viewPager.setCurrentItem(0);

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = getView();
        rootView = (rootView!=null) ? rootView : inflater.inflate(R.layout.fragment_discussion_container, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager makes this fragment own the pages, so they appear in the
        // getFragments list that onActivityResult walks.
        SectionPagerAdapter sectionPagerAdapter = new SectionPagerAdapter(getChildFragmentManager());
        viewPager = (NonSwipeableViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionPagerAdapter);
        btnNewDiscussion = (FloatingActionButton) view.findViewById(R.id.btn_new_discussion);
        btnNewDiscussion.setOnClickListener((view1 -> {
            Intent intent = new Intent(getContext(), NewDiscussionActivity.class);

            // clears back stack
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Using the fragment's own startActivityForResult routes the result back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, DISCUSSION);
        }));
        btnMine   = (ToggleButton) view.findViewById(R.id.btn_mine);
        btnPublic = (ToggleButton) view.findViewById(R.id.btn_public);

        btnMine.setOnCheckedChangeListener(checkedChangeListener);
        btnPublic.setOnCheckedChangeListener(checkedChangeListener);
    }

    private class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Fixed at two, so getItem is only asked for positions 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // and then keeps the one returned.
            switch (position){
                case 0:
                    return DiscussionPrivateFragment.newInstance();
                case 1:
                    return DiscussionPublicFragment.newInstance();
                default:
                    return null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if(fragments != null){
            for(Fragment fr : fragments){
                // Forwards every request code unchanged, so each child decides whether the result
                // is meant for it.
                fr.onActivityResult(requestCode, resultCode, data);
            }
        }
    }



}
