/*
 * ViewPager page transformer that reads each page's width and the page index IntroFragment stored
 * as its tag. Position is measured from the centre: 0 is the centred page and ±1 is one full page
 * off to either side.
 */
package com.calririo.calririo.intro;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class IntroPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View view, float position) {
        int pageWidth = view.getWidth();

        // Unboxing the tag needs an Integer there; a view without a tag would throw a
        // NullPointerException.
        int page = (int) view.getTag();

        // Pages are currently left untransformed in every range.
        if (position <= -1) {

        } else if (position <= 0) {

        } else if (position <= 1) {

        }
    }
}
