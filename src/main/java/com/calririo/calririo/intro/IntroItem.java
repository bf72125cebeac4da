package com.calririo.calririo.intro;

/**
 * One intro page: a drawable and the string ids of its title and description.
 */
public class IntroItem {

    int drawable;
    int title;
    int description;

    /**
     * All three are resource ids, given in this order.
     */
    public IntroItem(int drawable, int title, int description) {
        this.drawable = drawable;
        this.title = title;
        this.description = description;
    }
}
