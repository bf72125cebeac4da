// Stand-in for com.yuyakaido.android:card-stack-view 2.2-2.3.2 (StackFrom), which no registry here
// serves: a small working replacement. None: the cards under the top one only shrink; Bottom: they
// also peek out below it.
package com.yuyakaido.android.cardstackview;

/**
 * Only None and Bottom here; the library has more values.
 */
public enum StackFrom {
    None,
    Bottom
}
