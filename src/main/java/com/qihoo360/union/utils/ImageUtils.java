/*
 * Loads remote images into ImageViews and keeps them in memory and on external storage. loadImage
 * shows an in-memory hit from ImageCache directly. Otherwise it sets a TaskDrawable holding a new
 * ImageLoadTask as the placeholder. That task calls back into downloadBitmap, the two disk caches
 * and freeMemoryIfLow, and on completion uses getLoadTask to check that the view still points to
 * it. The imgCache directory uses names from ImageCache.diskName. The filesCache directory is
 * scanned for hash.expiry names, and expired entries are deleted on each read.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qihoo360.union.net.HttpClientWrapper;
import com.qihoo360.union.net.SdkManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /**
     * Spaces become %20 before the request, while the original u is kept for log messages. The
     * client comes from SdkManager under the key qihoo_union.
     */
    public static Bitmap downloadBitmap(Context context, String u, boolean savetoFCache) {
        Bitmap bitmap = null;
        final String url;

        if (u.indexOf(" ") >= 0){
            url = u.replaceAll(" ","%20");
        }else{
            url = u;
        }

        final HttpGet getRequest = new HttpGet(url);
        HttpClientWrapper client = SdkManager.getInstance().getSdk("qihoo_union");

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, including 204 or 3xx, yields null without reading the
            // body.
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "Error " + statusCode + " while retrieving bitmap from "
                        + u);
                return null;
            }

            final HttpEntity entity = response.getEntity();

            if (null != entity) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    // The stream is wrapped in SkipFilterInputStream before decoding. decodeStream
                    // returns null rather than throwing when the data is not a decodable image.
                    SkipFilterInputStream skInput = new SkipFilterInputStream(inputStream);
                    bitmap = BitmapFactory.decodeStream(skInput, null, options);

                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException " + u, e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException " + u, e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "other exception when download images from " + u, e);
            return null;
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; every
            // failure path yields null.
            Log.e(TAG, "OutOfMemoryError when download images from " + u, e);
            return null;
        } finally {
            // Aborting in finally runs on every path, including after a successful decode.
            if (getRequest != null) {
                getRequest.abort();
            }
        }
        // Reached only when a 200 response carried no entity.
        return null;
    }

    /**
     * Returns true only when the native heap is within 3 MB of the VM maximum and its allocations
     * are within 3 MB of the heap size; it then clears ImageCache and requests garbage collection.
     * Example: with a 64 MB maximum and a 40 MB heap, 40 + 3 < 64, so it returns false at once.
     * ImageLoadTask treats true as a reason to skip the load.
     */
    public static boolean freeMemoryIfLow(Context context) {
        long allocatedSize = Debug.getNativeHeapAllocatedSize();
        long heapSize = Debug.getNativeHeapSize();

        long totalMax = Runtime.getRuntime().maxMemory();
        long leftMax = 3 * 1024 * 1024;
        if (heapSize + leftMax < totalMax) {
            return false;
        }

        if (allocatedSize + leftMax >= heapSize) {
            ImageCache.getInstance(context).clear(context);
            System.gc();
            return true;
        }
        return false;
    }

    /**
     * Checks the foreground drawable first, then the background, and returns the task of whichever
     * is a TaskDrawable. A null view or no such drawable gives null.
     */
    static ImageLoadTask getLoadTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable != null && drawable instanceof TaskDrawable) {
                TaskDrawable taskDrawable = (TaskDrawable) drawable;
                return taskDrawable.getTask();
            }
            drawable = view.getBackground();
            if (drawable != null && drawable instanceof TaskDrawable) {
                TaskDrawable taskDrawable = (TaskDrawable) drawable;
                return taskDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Examines only the foreground drawable and only accepts a TaskDrawableHolder; ImageLoadTask
     * uses this lookup for save mode 2.
     */
    static ImageLoadTask getDrawableLoadTask(ImageView view) {
        if (view != null) {
            Drawable drawable = view.getDrawable();
            if (drawable != null && drawable instanceof TaskDrawableHolder) {
                TaskDrawableHolder taskDrawableHolder = (TaskDrawableHolder) drawable;
                return taskDrawableHolder.getTask();
            }

        }
        return null;
    }

    public static void loadImage(final Context context, String url, ImageView imageView, boolean cacheOrNot) {

        // The placeholder is resolved by name at runtime, so qihoo_loading_icon must exist in the
        // running package's resources.
        int loadingIcon = context.getResources().getIdentifier("qihoo_loading_icon", "drawable", context.getPackageName());
        loadImage(context, url, imageView, loadingIcon, cacheOrNot);
    }

    public static void loadImage(final Context context, String url, ImageView imageView, int defaultBg, boolean cacheOrNot) {

        ImageCache imageCache = ImageCache.getInstance(context);
        Bitmap cachedBitmap = imageCache.get(context, url);
        Drawable oldDrawable = imageView.getDrawable();
        if (oldDrawable != null) {
            oldDrawable.setCallback(null);
        }

        // A memory hit is shown at once with no task and no animation; resizeBitmap hands back the
        // same bitmap.
        if (cachedBitmap != null) {
            adjustViewSize(cachedBitmap, imageView);
            imageView.setImageDrawable(new BitmapDrawable(resizeBitmap(cachedBitmap, 0)));
            return;
        }

        Drawable loadingDrawable = context.getResources().getDrawable(defaultBg);

        // When this returns false, the view keeps its placeholder and the task already loading the
        // same URL.
        if (shouldStartLoad(url, imageView)) {
            ImageLoadTask task = new ImageLoadTask(imageView);

            if (loadingDrawable == null) {
                return;
            }

            // Wrapping the placeholder with the task is what lets getLoadTask find the task from
            // the view later, both for duplicate checks and for the final match in showBitmap.
            Drawable realDrawable = new TaskDrawable(loadingDrawable, task);
            imageView.setImageDrawable(realDrawable);
            try {
                // 2 loads through the files cache, 1 through the image cache
                int cacheV = 1;
                if (cacheOrNot) {
                    cacheV = 2;
                }
                // Argument order matches the casts in ImageLoadTask.loadBitmap. If the executor
                // rejects the task, the placeholder stays and nothing loads.
                task.execute(context, url, cacheV);
            } catch (RejectedExecutionException rejectexception) {

            }

        }
    }

    /**
     * Trace: a view loading a.png that is asked for a.png again returns false. Asked for b.png, it
     * cancels the old task and returns true, as it also does when the old task has not yet set
     * url.
     */
    private static boolean shouldStartLoad(String url, ImageView imageView) {
        final ImageLoadTask loadTask = getLoadTask(imageView);

        // If no task is bound to the view, we should start download.
        if (loadTask != null) {
            final String bitmapUrl = loadTask.url;

            // If the same image is already being downloaded, we should not
            // start another download.
            if (bitmapUrl != null && bitmapUrl.equals(url)) {
                return false;
            }
            // Otherwise, we should stop the loadTask and start a new download.
            loadTask.cancel(true);
        }

        return true;
    }

    /**
     * Returns the bitmap it is given for any density, so every resize call leaves images
     * unchanged.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int density) {
        return bitmap;
    }

    /**
     * Appending the separator keeps a sibling such as imgCacheX from counting as inside imgCache.
     * Names with .. that resolve outside dir are rejected, and an I/O error counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Creates the directory on demand and writes a PNG named by the given string; PNG is lossless,
     * so the quality value 100 has no effect. A name that resolves outside the directory is logged
     * and nothing is written.
     */
    public static void saveBitmapToCache(Context context, String urlWithoutParams, Bitmap bitmap) {
        String path = "sdcard/360union/imgCache";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File target = new File(dir, String.valueOf(urlWithoutParams));
        if (!isInsideDir(dir, target)) {
            Log.e(TAG, "Invalid cache file name " + urlWithoutParams);
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error when save bitmap to sdcard", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same write as saveBitmapToCache, except it first returns without writing when any existing
     * file's name before its last dot equals the given name.
     */
    public static void saveBitmapToFilesCache(Context context, String urlWithoutParams, Bitmap bitmap) {
        String imgName = urlWithoutParams;
        String path = "sdcard/360union/filesCache/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        for (String name : dir.list()) {
            int p = name.lastIndexOf(".");
            if (p >= 0) {
                String prefix = name.substring(0, p);
                if (prefix.equals(String.valueOf(imgName))) {
                    return;
                }
            }
        }
        File target = new File(dir, String.valueOf(imgName));
        if (!isInsideDir(dir, target)) {
            Log.e(TAG, "Invalid cache file name " + imgName);
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error when save bitmap to sdcard", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Resolves the file name through ImageCache.diskName, and a null name or a path outside
     * imgCache gives null. ARGB_4444 uses half the memory of ARGB_8888, and running out of memory
     * while decoding also gives null.
     */
    public static Bitmap loadBitmapFromCache(Context context, String url, boolean addNewLine) {
        String savePath = "sdcard/360union/imgCache";
        File dir = new File(savePath);

        ImageCache imgCache = ImageCache.getInstance(context);
        String diskFileName = imgCache.diskName(url);
        if (diskFileName == null) {
            return null;
        }
        File imgFile = new File(dir, diskFileName);
        if (!isInsideDir(dir, imgFile)) {
            return null;
        }
        if (imgFile.exists()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                return BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "decode bitmap from sdcard erroe", e);
            }
        }
        return null;
    }

    public static Bitmap loadBitmapFromFilesCache(Context context, String url) {

        File imgFile = null;
        // Files are matched by the decimal text of url.hashCode(), which is the same for a given
        // URL on every run.
        int urlHashCode = url.hashCode();

        String savePath = "sdcard/360union/filesCache/";
        File dir = new File(savePath);

        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;

        options.inPreferredConfig = Bitmap.Config.ARGB_4444;

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // File names are "<hash>.<expiry time>"; expired files are deleted
        for (String name : dir.list()) {
            int p = name.lastIndexOf(".");
            if (p >= 0) {
                String prefix = name.substring(0, p);
                String suffix = name.substring(p + 1);
                long dateStamp = CommonUtils.parseLongOrZero(suffix);
                // Example: a file named 12345.1000 has an expiry 1000 ms after the epoch, so it is
                // deleted even if its prefix matches. A suffix that does not parse gives 0 and
                // never expires. Names without a dot are ignored, and if several files match, the
                // last one decoded wins.
                if (dateStamp > 0 && dateStamp < System.currentTimeMillis()) {
                    File f = new File(dir, name);
                    f.delete();
                } else if (prefix.equals(String.valueOf(urlHashCode))) {
                    imgFile = new File(dir, name);
                    try {
                        bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    } catch (OutOfMemoryError e) {
                        Log.e(TAG, "decode bitmap from sdcard erroe", e);

                    }
                }
            }
        }
        return bitmap;
    }

    public static void adjustViewSize(Bitmap cachedBitmap, ImageView imageView) {

        // Resizing happens only when the tag is Boolean.TRUE; any other tag, or none, leaves the
        // layout alone. The view's layout params must be RelativeLayout params, or the cast
        // throws.
        if (imageView.getTag() != null && imageView.getTag() instanceof Boolean) {
            boolean adjustMax = (Boolean) (imageView.getTag());
            if (!adjustMax) {
                return;
            }
        } else {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

        int width = cachedBitmap.getWidth();
        int height = cachedBitmap.getHeight();
        int resultH = 0;
        int resultW = 0;
        // Portrait bitmaps grow by 10%, with 5 px taken off the height when it still exceeds the
        // width by more than 5: 100x200 becomes 110 wide and 215 high. Other bitmaps lose 5 px of
        // width if it exceeds the height by more than 5, then shrink by 10%: 200x100 becomes 175
        // wide and 90 high.
        if (height > width) {
            resultH = (int) (height * 1.1);
            resultW = (int) (width * 1.1);
            if (resultH - resultW > 5) {
                resultH = resultH - 5;
            }

        } else {
            if (width - height > 5) {
                width = width - 5;
            }
            resultH = (int) (height * 0.9);
            resultW = (int) (width * 0.9);
        }
        lp.width = resultW;
        lp.height = resultH;
        imageView.setLayoutParams(lp);
    }


}
