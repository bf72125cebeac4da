// Stand-in for com.yuyakaido.android:card-stack-view 2.2-2.3.2 (Direction), which no registry here
// serves: a small working replacement.
package com.yuyakaido.android.cardstackview;

import java.util.Arrays;
import java.util.List;

public enum Direction {
    Left,
    Right,
    Top,
    Bottom;

    /**
     * This stub has no VERTICAL list, unlike the library.
     */
    public static final List<Direction> HORIZONTAL = Arrays.asList(Left, Right);
    public static final List<Direction> FREEDOM = Arrays.asList(values());
}
