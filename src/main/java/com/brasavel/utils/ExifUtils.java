package com.brasavel.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) that the photo's EXIF orientation asks for;
     * 0 when there is none or the file cannot be read.
     */
    public static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
