package com.brasavel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.List;

public class Utility {

    /**
     * Makes the grid as tall as all its rows, so it shows every item inside a scrolling parent.
     * The row height is that of the first item of each row.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int columns = Math.max(1, gridView.getNumColumns());
        int count = adapter.getCount();
        int rows = 0;
        int height = 0;
        for (int i = 0; i < count; i += columns) {
            View item = adapter.getView(i, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
            rows++;
        }
        if (rows > 1) {
            height += gridView.getVerticalSpacing() * (rows - 1);
        }
        height += gridView.getPaddingTop() + gridView.getPaddingBottom();
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        gridView.setLayoutParams(params);
    }

    /**
     * Class name of the activity on top of this app's task, or "" when it is not known.
     */
    @SuppressWarnings("deprecation")
    public static String getRunningActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return "";
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getClassName();
    }
}
