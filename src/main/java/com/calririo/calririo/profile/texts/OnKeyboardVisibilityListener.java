/*
 * Single-method callback interface that gets a boolean visible flag on each change.
 */
package com.calririo.calririo.profile.texts;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
