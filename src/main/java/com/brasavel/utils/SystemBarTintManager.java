package com.brasavel.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity. The bar is drawn by the system in the tint colour
 * (Window.setStatusBarColor), so the translucent-status flag is cleared while the tint is on.
 */
public class SystemBarTintManager {

    private final Window mWindow;
    private boolean mEnabled;
    private int mColor = Color.BLACK;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        mEnabled = enabled;
        if (enabled) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(mColor);
        } else {
            mWindow.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public void setStatusBarTintColor(int color) {
        mColor = color;
        if (mEnabled) {
            mWindow.setStatusBarColor(color);
        }
    }

    /**
     * Same as setStatusBarTintColor; there is no other bar to tint.
     */
    public void setTintColor(int color) {
        setStatusBarTintColor(color);
    }
}
