package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

public class ScreenUtils {

    /** Width the text sizes of getfontsize are meant for. */
    private static final float BASE_WIDTH = 720f;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPxInt(Context context, int dp) {
        return CommonUtils.dip2px(context, dp);
    }

    /**
     * A text size in pixels given for a 720-pixel-wide screen, scaled to this screen's short side.
     */
    public static int getfontsize(Context context, int size) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return Math.max(1, (int) (size * shortSide / BASE_WIDTH));
    }

    /**
     * Draws the view into a new bitmap, measuring and laying it out first when it has no size yet
     * (views that are not attached, such as map markers).
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
