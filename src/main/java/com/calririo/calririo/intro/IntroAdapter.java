/*
 * Supplies the same three intro pages as fragments for a ViewPager, building each IntroFragment
 * from drawable, title and text resource ids. getCount is fixed at 3; any position other than 0 or
 * 1 falls to the default branch and gets the third page, so the count and the switch must change
 * together.
 */
package com.calririo.calririo.intro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calririo.calririo.R;

public class IntroAdapter extends FragmentPagerAdapter {
    public IntroAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        int drawable;
        int title;
        int description;

        switch (position) {
            case 0:
                drawable = R.drawable.intro_0;
                title = R.string.intro_title_0;
                description = R.string.intro_text_0;
                break;
            case 1:
                drawable = R.drawable.intro_1;
                title = R.string.intro_title_1;
                description = R.string.intro_text_1;
                break;
            default:
                drawable = R.drawable.intro_2;
                title = R.string.intro_title_2;
                description = R.string.intro_text_2;
                break;
        }

        // The position is passed through as the page index, which IntroFragment stores as its root
        // view's tag.
        return IntroFragment.newInstance(position, drawable, title, description);
    }

    @Override
    public int getCount() { return 3; }
}
