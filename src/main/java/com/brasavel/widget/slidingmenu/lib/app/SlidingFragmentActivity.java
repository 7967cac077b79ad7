package com.brasavel.widget.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the sliding-menu screens. No screen attaches a behind menu, so it is a plain
 * FragmentActivity whose lifecycle methods subclasses override.
 */
public class SlidingFragmentActivity extends FragmentActivity {
}
