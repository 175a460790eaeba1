package com.elmeno.uhf.lib;

import android.view.KeyEvent;

public class UHFParams {
    /** The character the handheld's special keys type, or 0 for a key that types none. */
    public static char getSpecialKeyChar(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return '\n';
            case KeyEvent.KEYCODE_TAB:
                return '\t';
            case KeyEvent.KEYCODE_SPACE:
                return ' ';
            default:
                return 0;
        }
    }
}
