/*
 * Shrinks, crops, rounds and re-encodes bitmaps on disk, and sends image display for views through
 * the shared Universal Image Loader singleton, with an xUtils BitmapUtils instance kept alongside.
 * The file helpers first decode with a sample size, then may scale or rotate, and finish in
 * writeToFile, which always writes JPEG and recycles the bitmap it receives. init must run before
 * any display call. It configures the loader and stores the static placeholder ids and cache
 * directory that the shorter display overloads read. Every public display overload given a
 * non-empty url ends in the loader with options built here. Views that are not ImageViews are
 * wrapped in MyViewAware, so the image lands in their background.
 */
package com.brasavel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.welvelix.util.FileLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Read only by the five-argument compressImage. Both constants decide whether sampling is
     * skipped, but the sample itself is computed from IMAGE_MAX_WIDTH against the longer side.
     */
    public static final int                   IMAGE_MAX_HEIGHT = 400;
    public static final int                   IMAGE_MAX_WIDTH  = 400;
    /**
     * resampleImage rejects a decoded bitmap that is narrower or shorter than this many pixels.
     */
    private static final int                  IMAGE_MIN_WIDTH  = 100;

    /**
     * Static state shared by every caller. It is set by init or lazily by getBitmapUtil, and
     * cleared by resetBitmapUtils.
     */
    private static BitmapUtils                bitmapUtils;
    private static String                     cacheDir;
    /**
     * Placeholder resource ids stored by init and read by the overloads that take no explicit ids.
     * They stay 0 until init runs.
     */
    private static int                        failedRes;
    private static int                        loadingRes;

    /**
     * Overwrites the source file in place. decodeFile shrinks the image by a power-of-two sample
     * to roughly screen size, and writeToFile re-encodes it as JPEG at the given quality. A file
     * that can't be decoded gives a null bitmap, which writeToFile logs and skips.
     */
    public static void compressImage(String filepath, int screenWidth, int screenHeight, int quality) {
        Bitmap bit = decodeFile(filepath, screenWidth, screenHeight);
        writeToFile(filepath, bit, quality);
    }

    /**
     * Re-encodes at full resolution; options is passed through as the JPEG quality, 0 to 100.
     */
    public static void compressImage(String inPath, String outPath, int options) {
        Bitmap bit = BitmapFactory.decodeFile(inPath);
        writeToFile(outPath, bit, options);
    }

    public static String compressImage(String path, String outputPath, int destWidth, int destHeight,
                                       int quality) {
        // The file is decoded twice: first for its bounds only, then with the chosen sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample;
        // Images within 400x400 are decoded unsampled.
        if (options.outWidth <= IMAGE_MAX_WIDTH && options.outHeight <= IMAGE_MAX_HEIGHT) {
            sample = 1;
        } else {
            // Picks the power of two nearest to longer side / 400 by rounding the base-2 log. For
            // 3000x2000: 400/3000 = 0.133, log base 0.5 is 2.91, rounded to 3, so sample 8 and a
            // 375x250 decode. Because it rounds instead of taking the ceiling, the result can
            // exceed 400: 1000x600 gives 1.32, sample 2, a 500x300 decode.
            sample = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_WIDTH
                    / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bit = BitmapFactory.decodeFile(path, options);
        writeToFile(outputPath, bit, quality);
        // Returns outputPath whether or not the write succeeded.
        return outputPath;
    }

    /**
     * Returns null when the file can't be decoded. Otherwise it returns a bitmap scaled down by a
     * power of two chosen from the screen size.
     */
    public static Bitmap decodeFile(final String filepath, int screenWidth, int screenHeight) {
        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);

        int sample;
        // No sampling is done if both sides fit inside the screen box.
        if (options.outWidth <= screenWidth && options.outHeight <= screenHeight) {
            sample = 1;
        } else {
            // The ratio uses screenWidth against the longer side, even when that side is the
            // height. A 1000x2000 image on a 1080x1920 screen gives 1080/2000 = 0.54, log base 0.5
            // of 0.89, rounded to 1, so sample 2 and a 500x1000 decode. 4000x3000 gives 0.27, then
            // 1.89 rounded to 2, so sample 4 and 1000x750.
            sample = (int) Math.pow(2, (int) Math.round(Math.log(screenWidth
                    / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;

        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeFile(filepath, options);
    }

    /*
     * 将图片缩放到指定宽高
     */
    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        // Scales each axis on its own to exactly w by h, so the aspect ratio changes when w/h
        // differs from the source. For example, 200x100 to 100x100 scales x by 0.5 and y by 1.
        // Filtering is on, which smooths the scaled pixels; the source bitmap is left as is.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /*
     * 将图片裁剪成圆形
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        // Crops to a square whose side is the shorter dimension, then masks it to a circle.
        // roundPx is half that side, computed by integer division.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        // Portrait or square input keeps the top square of the image, since top stays 0.
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            // Landscape input centres the square horizontally. For 300x200, clip is 50, src spans
            // x 50..250, and the output is 200x200 with radius 100. clip uses integer division, so
            // an odd difference such as 301x200 gives a src 201 wide that is squeezed into the
            // 200-pixel dst.
            roundPx = height / 2;
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Clears the new bitmap to fully transparent so the corners outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // A rounded rect whose radius is half its side is a circle. Its colour only marks coverage
        // for the next step.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the circle was drawn, which produces the round
        // crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);

        return output;
    }

    /**
     * Writes to imgSearchPath a copy whose longer side is about screenWidth, turned upright from
     * EXIF. Returns false when the source can't be decoded, when a side is under IMAGE_MIN_WIDTH
     * after sampling, or when the write fails.
     */
    public static boolean resampleImage(String imgOriginalpath, String imgSearchPath, int screenWidth, int quality) {
        Bitmap bmpt = null;
        Matrix m = null;
        boolean result = false;

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgOriginalpath, bfo);
        BitmapFactory.Options optsDownSample = new BitmapFactory.Options();
        // The sample is floor(longer side / screenWidth), which need not be a power of two.
        // Android's decoder may round such a value down to a power of two.
        optsDownSample.inSampleSize = getClosestResampleSize(bfo.outWidth, bfo.outHeight, screenWidth);

        bmpt = BitmapFactory.decodeFile(imgOriginalpath, optsDownSample);
        if (bmpt == null) {
            return false;
        }
        m = new Matrix();
        // Checked after sampling, so the 100-pixel minimum applies to the decoded size, not the
        // file's.
        if (bmpt.getWidth() < IMAGE_MIN_WIDTH || bmpt.getHeight() < IMAGE_MIN_WIDTH) {
            bmpt = null;
            m = null;
            return false;
        }
        // A bitmap still larger than screenWidth is fitted so its longer side equals screenWidth,
        // then enlarged by 1.2. Decoded 2000x1500 with screenWidth 1080 fits to 1080x810, so the
        // factor is 0.648 and the result is 1296x972.
        if (bmpt.getWidth() > screenWidth || bmpt.getHeight() > screenWidth) {
            BitmapFactory.Options optsScale = getResampling(bmpt.getWidth(), bmpt.getHeight(), screenWidth);
            m.postScale((float) (optsScale.outWidth * 1.2) / bmpt.getWidth(),
                    (float) (optsScale.outHeight * 1.2) / bmpt.getHeight());
        } else {
            // Otherwise the bitmap is scaled, upward if needed, so its longer side equals
            // screenWidth exactly. For example, 800x600 with 1080 gives factor 1.35 and 1080x810.
            BitmapFactory.Options optsScale = getResampling(bmpt.getWidth(), bmpt.getHeight(), screenWidth);
            m.postScale((float) optsScale.outWidth / bmpt.getWidth(), (float) optsScale.outHeight / bmpt.getHeight());

        }

        // Rotation is appended after scaling, so the scale factors refer to the unrotated axes.
        int rotation = ExifUtils.getExifRotation(imgOriginalpath);
        if (rotation != 0) {
            m.postRotate(rotation);
        }
        Bitmap resizeBitmap = Bitmap.createBitmap(bmpt, 0, 0, bmpt.getWidth(), bmpt.getHeight(), m, true);
        // writeToFile recycles resizeBitmap once the output file is opened.
        result = writeToFile(imgSearchPath, resizeBitmap, quality);
        return result;
    }

    /**
     * Returns the target width and height in the outWidth and outHeight of an Options object,
     * which serves only as a pair of ints. The longer side becomes max and the other keeps the
     * aspect ratio, rounded half up. 2000x1500 with max 1080 gives scale 0.54 and 1080x810. Square
     * inputs take the same path as the cx branch.
     */
    private static BitmapFactory.Options getResampling(int cx, int cy, int max) {
        float scaleVal = 1.0f;
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        if (cx > cy) {
            scaleVal = (float) max / cx;
        } else if (cy > cx) {
            scaleVal = (float) max / cy;
        } else {
            scaleVal = (float) max / cx;
        }
        bfo.outWidth = (int) (cx * scaleVal + 0.5f);
        bfo.outHeight = (int) (cy * scaleVal + 0.5f);
        return bfo;
    }

    /**
     * Counts up until resample*maxDim exceeds the longer side, then steps back one, giving
     * floor(max/maxDim). 4000x3000 with 1080 stops at 4 (4320 > 4000) and returns 3.
     */
    private static int getClosestResampleSize(int cx, int cy, int maxDim) {
        int max = Math.max(cx, cy);
        int resample = 1;
        for (resample = 1; resample < Integer.MAX_VALUE; resample++) {
            if (resample * maxDim > max) {
                resample--;
                break;
            }
        }
        // An image smaller than maxDim leaves the loop at resample 0, which is clamped to 1.
        if (resample > 0) {
            return resample;
        }
        return 1;
    }

    /**
     * Writes bitmap to file as JPEG with the given quality. IMPORTANT: will recyle the bitmap
     * automatically once the file was opened!
     *
     * @param file
     *            Filepath.
     * @param bit
     *            Bitmap instance to save to disk.
     * @param quality
     *            Quality of image lower is more compression.
     * @return True if succeeded false otherwise.
     */
    public static boolean writeToFile(String file, Bitmap bit, int quality) {
        // The output is always JPEG, whatever the file's extension.
        boolean result = false;
        if (bit == null) {
            FileLogger.w("Can't write file. Bitmap is null.");
        } else {
            BufferedOutputStream bos = null;
            try {
                // If the stream can't be opened, bos stays null. The finally block then neither
                // recycles the bitmap nor closes anything, and false is returned.
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bit.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                // The size is logged in whole kilobytes, using integer division.
                FileLogger.d("Writing file: " + file + ",length:" + (new File(file)).length() / 1024);
                result = true;
            } catch (IOException e) {
                FileLogger.e(e.getMessage());
            } finally {
                if (bos != null) {
                    try {
                        // Bitmap instance should be disposed always.
                        bit.recycle();
                        // Recycling before the flush leaves the output intact, because compress
                        // has already encoded the pixels into the stream.
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        FileLogger.e("Could not close file.");
                    }
                }
            }
        }
        return result;
    }

    public static void setGray(ImageView iv, boolean greyOrColor) {
        // true sets saturation to 0, which draws the image in grayscale. false removes whatever
        // colour filter the view has, not only the gray one.
        if (greyOrColor) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            iv.setColorFilter(filter);
        } else {
            iv.setColorFilter(null);
        }
    }

    /**
     * Must run before the display methods, which use the shared loader and read the placeholder
     * ids and cache directory stored here.
     */
    public static void init(Context ctx, String dir, int loadingResId, int failedResId) {
        // Loader threads run at NORM_PRIORITY - 2, which is priority 3. Only one decoded size per
        // URI is kept in memory. Disk files live in dir under MD5 names. The LIFO queue loads the
        // most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiscCache(new File(dir))).diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);
        loadingRes = loadingResId;
        failedRes = failedResId;
        cacheDir = dir;
        // init always builds a fresh BitmapUtils over the same directory.
        initBitmapUtil(ctx, dir);
    }

    /**
     * dir matters only on the first call or after resetBitmapUtils. Later calls return the
     * existing instance whatever dir is passed.
     */
    public static BitmapUtils getBitmapUtil(Context context, String dir) {
        if (bitmapUtils == null) {
            initBitmapUtil(context, dir);
        }
        return bitmapUtils;
    }

    /**
     * Creates the cache directory if needed. BitmapUtils is bound to the application context, so
     * the static field holds no Activity.
     */
    private static void initBitmapUtil(Context context, String dir) {
        File cache = new File(dir);
        if (!cache.exists()) {
            cache.mkdirs();
        }
        bitmapUtils = new BitmapUtils(context.getApplicationContext(), dir);
        bitmapUtils.configDiskCacheEnabled(true);
        bitmapUtils.configMemoryCacheEnabled(true);
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    /*
     * 刷新、清空并关闭BitmapUtils的缓存，然后丢弃该实例
     */
    public static void resetBitmapUtils() {
        // Flushing first writes pending disk entries before the cache closes. Nulling the field
        // makes the next getBitmapUtil build a new instance.
        if (bitmapUtils != null) {
            bitmapUtils.flushCache();
            bitmapUtils.clearMemoryCache();
            bitmapUtils.closeCache();
            bitmapUtils = null;
        }
    }

    /**
     * 根据Url展示圆角矩形的图片请使用本方法
     *
     * @param context
     * @param container
     * @param url
     * @param displayer
     * @param <T>
     */
    public static <T extends View> void displayImageWithDisplayer(Context context, T container, String url,
                                                                  BitmapDisplayer displayer) {
        // Uses the static loadingRes for the loading, empty and failed states alike.
        displayImageWithDisplayer(context, container, url, loadingRes, displayer);
    }

    /**
     * Accepts a caller-built BitmapDisplayer in place of MyDisplayer. holderRes serves as the
     * placeholder for the loading, empty and failed states.
     */
    public static <T extends View> void displayImageWithDisplayer(Context context, T container, String url,
                                                                  int holderRes, BitmapDisplayer displayer) {
        // An empty url never reaches the loader. The placeholder is set directly, as the image of
        // an ImageView or as the background otherwise, and a null container is ignored.
        if (StringUtil.isEmpty(url)) {
            if (container instanceof ImageView) {
                ((ImageView) container).setImageResource(holderRes);
            } else if (container != null) {
                container.setBackgroundResource(holderRes);
            }
        } else {
            // A bare path with no recognised scheme is turned into a file URI so the loader reads
            // it from local storage.
            if (url != null && Scheme.ofUri(url) == Scheme.UNKNOWN) {
                url = "file:///" + url;
            }

            DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(holderRes)
                    .showImageForEmptyUri(holderRes).showImageOnFail(holderRes).cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true).displayer(displayer).build();
            // Other views are wrapped so the loaded bitmap becomes their background. No listener
            // is attached on this path.
            if (container instanceof ImageView) {
                getImageLoader().displayImage(url, ((ImageView) container), options, null);
            } else {
                getImageLoader().displayImage(url, new MyViewAware(container), options, null);
            }
        }
    }

    /**
     * 根据Url展示方形的图片请使用本方法
     *
     * @param context
     * @param container
     * @param url
     * @param <T>
     */
    public static <T extends View> void displayImage(Context context, T container, String url) {
        // An empty url shows failedRes at once. Unlike the overload above, container must not be
        // null here.
        if (StringUtil.isEmpty(url)) {
            if (container instanceof ImageView) {
                ((ImageView) container).setImageResource(failedRes);
            } else {
                container.setBackgroundResource(failedRes);
            }
        } else {
            // The delegate sees a file scheme afterwards, so it won't add the prefix a second
            // time.
            if (url != null && Scheme.ofUri(url) == Scheme.UNKNOWN) {
                url = "file:///" + url;
            }
            displayImage(context, container, url, failedRes, loadingRes, null);
        }
    }

    /**
     * 根据Url不展示占位图片请使用本方法
     *
     * @param context
     * @param container
     * @param url
     * @param <T>
     */
    public static <T extends View> void displayImageWithoutRes(Context context, T container, String url) {
        // Passing 0 for both ids means the loader is given no loading or failure image.
        displayImageByImageLoader(context, container, url, 0, 0, null);
    }

    /**
     * 计算该Url在内存缓存中对应的key
     *
     * @param ctx
     * @param url
     * @param path
     */
    public static void saveBitmapCache(Context ctx, String url, String path) {
        // Runs only when path names an existing file. It reproduces the loader's memory-cache key
        // for url as if the image filled the screen. A NonViewAware sized to the display with CROP
        // scaling yields the target size, and MemoryCacheUtils combines url and that size into the
        // key.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            ImageSize imageSize = new ImageSize(dm.widthPixels, dm.heightPixels);
            ImageAware imageAware = new NonViewAware(url, imageSize, ViewScaleType.CROP);
            ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, imageSize);
            String memoryCacheKey = MemoryCacheUtils.generateKey(url, targetSize);
        }

    }

    /**
     * In the argument order, failedRes comes before loadingRes.
     */
    public static <T extends View> void displayImage(Context context, T container, String url, int failedRes,
                                                     int loadingRes) {
        displayImage(context, container, url, failedRes, loadingRes, null);
    }

    /**
     * Uses the placeholders stored by init and reports load events to callback.
     */
    public static <T extends View> void displayImage(Context context, T container, String url,
                                                     ImageLoadCallback<T> callback) {
        displayImage(context, container, url, failedRes, loadingRes, callback);
    }

    /**
     * imageRes serves as both the loading and the failure image.
     */
    public static <T extends View> void displayImage(Context context, T container, String url,
                                                     ImageLoadCallback<T> callback, int imageRes) {
        displayImage(context, container, url, imageRes, imageRes, callback);
    }

    public static <T extends View> void displayImage(Context context, T container, String url, int failedRes,
                                                     int loadingRes, ImageLoadCallback<T> callback) {
        displayImageByImageLoader(context, container, url, failedRes, loadingRes, callback);
    }

    private static <T extends View> void displayImageByBitmapUtils(Context context, T container, String url,
                                                                   int failedRes, int loadingRes, ImageLoadCallback<T> callback) {
        // Loads through BitmapUtils instead of the Universal loader, using the cache directory
        // stored by init.
        Context appContext = context.getApplicationContext();
        BitmapDisplayConfig bdc = new BitmapDisplayConfig();
        if (loadingRes != 0)
            bdc.setLoadingDrawable(appContext.getResources().getDrawable(loadingRes));
        else
            bdc.setLoadingDrawable(appContext.getResources().getDrawable(loadingRes));
        if (failedRes != 0)
            bdc.setLoadFailedDrawable(appContext.getResources().getDrawable(failedRes));
        else
            bdc.setLoadFailedDrawable(appContext.getResources().getDrawable(failedRes));
        // A callback is adapted by BitmapLoadResult, which forwards only completion and failure.
        if (callback != null)
            getBitmapUtil(appContext, cacheDir).display(container, url, bdc, new BitmapLoadResult<T>(callback));
        else
            getBitmapUtil(appContext, cacheDir).display(container, url, bdc);
    }

    private static <T extends View> void displayImageByImageLoader(Context context, T container, String url,
                                                                   int failedRes, int loadingRes, ImageLoadCallback<T> callback) {
        // A non-null url without a scheme gets the file prefix. A null url reaches the loader,
        // which shows the empty-uri image, here failedRes.
        if (url != null && Scheme.ofUri(url) == Scheme.UNKNOWN) {
            url = "file:///" + url;
        }
        // Caches in memory and on disk and applies EXIF orientation. MyDisplayer with radius 0
        // shows the bitmap as a plain BitmapDrawable.
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingRes)
                .showImageForEmptyUri(failedRes).showImageOnFail(failedRes).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new MyDisplayer()).build();
        // Without a callback, no listener is passed to the loader.
        ImageLoadListener<T> listener = callback == null ? null : new ImageLoadListener<T>(callback);

        // ImageViews go to the loader directly; other views are wrapped in MyViewAware.
        if (container instanceof ImageView) {
            getImageLoader().displayImage(url, ((ImageView) container), options, listener);
        } else {
            getImageLoader().displayImage(url, new MyViewAware(container), options, listener);
        }
    }

    /**
     * cornerRadius is in pixels; 0 gives square corners.
     */
    public static <T extends View> void displayImage(Context context, T container, String url, int cornerRadius) {
        displayImage(context, container, url, cornerRadius, null);
    }

    public static <T extends View> void displayImage(Context context, T container, String url, int cornerRadius,
                                                     ImageLoadCallback<T> callback) {
        // The extra int selects the seven-argument private overload. The placeholders come from
        // init.
        displayImageByImageLoader(context, container, url, cornerRadius, failedRes, loadingRes, callback);
    }

    private static <T extends View> void displayImageByImageLoader(Context context, T container, String url,
                                                                   int cornerRadius, int failedRes, int loadingRes, ImageLoadCallback<T> callback) {
        // Same steps as the square variant, except the displayer rounds the corners by
        // cornerRadius pixels.
        if (url != null && Scheme.ofUri(url) == Scheme.UNKNOWN) {
            url = "file:///" + url;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(loadingRes)
                .showImageForEmptyUri(failedRes).showImageOnFail(failedRes).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).displayer(new MyDisplayer(cornerRadius)).build();
        ImageLoadListener<T> listener = callback == null ? null : new ImageLoadListener<T>(callback);

        if (container instanceof ImageView) {
            getImageLoader().displayImage(url, ((ImageView) container), options, listener);
        } else {
            getImageLoader().displayImage(url, new MyViewAware(container), options, listener);
        }
    }

    /**
     * Receives load events from either pipeline. onLoadingStarted fires only through the Universal
     * loader. Events coming from that loader report completion with a null config and
     * BitmapLoadFrom.URI, whatever the real source, and report failure with a null drawable.
     */
    public interface ImageLoadCallback<T extends View> {
        public void onLoadingStarted(String uri, View view);

        public void onLoadFailed(T view, String url, Drawable drawable);

        public void onLoadCompleted(T view, String url, Bitmap bitmap, BitmapDisplayConfig bdc, BitmapLoadFrom from);
    }

    /**
     * Lets the Universal loader target any View: ImageViews get the image as content, and other
     * views get it as background. setBackgroundDrawable is the deprecated call, hence the
     * suppression.
     */
    static class MyViewAware extends ViewAware {

        public MyViewAware(View imageView) {
            super(imageView);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
            } else {
                view.setBackgroundDrawable(drawable);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(bitmap);
            } else {
                // The bitmap is wrapped in a BitmapDrawable so it can be set as a background.
                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
    }

    /**
     * Shows the bitmap rounded when cornerRadius is above 0 and plain otherwise. cornerRadius and
     * margin are inherited from RoundedBitmapDisplayer.
     */
    static class MyDisplayer extends RoundedBitmapDisplayer {

        public MyDisplayer() {
            this(0);
        }

        public MyDisplayer(int cornerRadiusPixels) {
            super(cornerRadiusPixels);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
            if (cornerRadius > 0) {
                // Setting the drawable through imageAware itself works for MyViewAware as well as
                // for ImageViews.
                imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
            } else {
                imageAware.setImageDrawable(new BitmapDrawable(bitmap));
            }
        }
    }

    /**
     * Adapts BitmapUtils callbacks to ImageLoadCallback. callback is not null-checked, so it must
     * be non-null.
     */
    public static class BitmapLoadResult<T extends View> extends BitmapLoadCallBack<T> {

        private ImageLoadCallback<T> callback;

        public BitmapLoadResult(ImageLoadCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onLoadCompleted(T container, String uri, Bitmap bitmap, BitmapDisplayConfig bdc,
                                    BitmapLoadFrom from) {
            callback.onLoadCompleted(container, uri, bitmap, bdc, from);
        }

        @Override
        public void onLoadFailed(T container, String uri, Drawable drawable) {
            callback.onLoadFailed(container, uri, drawable);
        }
    }

    /**
     * Adapts the loader's events to ImageLoadCallback. Failure, cancellation, and completion with
     * a null bitmap all map to onLoadFailed.
     */
    private static class ImageLoadListener<T extends View> implements ImageLoadingListener {

        private ImageLoadCallback<T> mCallback;

        public ImageLoadListener(ImageLoadCallback<T> mCallback) {
            this.mCallback = mCallback;
        }

        @Override
        public void onLoadingStarted(String uri, View view) {
            if (mCallback != null) {
                mCallback.onLoadingStarted(uri, view);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onLoadingFailed(String uri, View view, FailReason failReason) {
            if (mCallback != null) {
                // The View is cast to T unchecked. It is the view that was handed to displayImage.
                mCallback.onLoadFailed((T) view, uri, null);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onLoadingComplete(String uri, View view, Bitmap bm) {
            if (mCallback != null) {
                // A completion that arrives without a bitmap is reported as a failure.
                if (bm != null) {
                    mCallback.onLoadCompleted((T) view, uri, bm, null, BitmapLoadFrom.URI);
                } else {
                    mCallback.onLoadFailed((T) view, uri, null);
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onLoadingCancelled(String uri, View view) {
            // Cancellation is reported through onLoadFailed as well, with a null drawable.
            if (mCallback != null) {
                mCallback.onLoadFailed((T) view, uri, null);
            }
        }
    }
}
