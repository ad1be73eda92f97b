/*
 * Callback told when keyboard visibility changes, given one boolean.
 */
package kr.co.tordetor.hellolms.mainView;

public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean paramBoolean);
}
