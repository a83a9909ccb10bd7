/*
 * Background task that fetches one bitmap for an ImageView and shows it when finished.
 * doInBackground reads the context, URL, save mode and an optional extra from the execute
 * arguments, tries a cache, and falls back to a network download. onPostExecute applies the result
 * only if the view is still bound to this same task. The view is held through a WeakReference so a
 * pending task does not keep it reachable. ImageUtils reads the url field to avoid duplicate
 * loads.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTaskEx {
    /**
     * Written on the background thread when loadBitmap starts and read by
     * ImageUtils.shouldStartLoad; it stays null until the task actually runs.
     */
    String url;
    // 2 uses the files cache
    private int savemode;
    private int extra;
    private final WeakReference imageViewRef;
    private Context context;

    public ImageLoadTask(ImageView imageView) {

        imageViewRef = new WeakReference(imageView);
    }

    /**
     * params must be a Context, a String URL and an Integer mode in that order, with an optional
     * fourth Integer; any other order throws ClassCastException.
     */
    protected Bitmap loadBitmap(Object... params) {
        context = (Context) params[0];
        url = (String) params[1];
        savemode = ((Integer) params[2]).intValue();
        if (params.length > 3) {
            extra = ((Integer) params[3]).intValue();
        }

        ImageCache imgCache = ImageCache.getInstance(context);
        Bitmap bitmap = null;

        String urlWithoutParams = url;

        // Mode 2 reads only the expiring files cache. Other modes look in ImageCache, but first
        // give up with null if freeMemoryIfLow had to clear memory.
        if (savemode == 2) {
            bitmap = ImageUtils.loadBitmapFromFilesCache(context, urlWithoutParams);
        } else if (imgCache.contains(urlWithoutParams)) {

            if (ImageUtils.freeMemoryIfLow(context)) {
                return null;
            }

            bitmap = ImageUtils.loadBitmapFromCache(context, urlWithoutParams, false);
        }

        if (bitmap == null) {
            if (savemode == 2) {
                if (ImageUtils.freeMemoryIfLow(context)) {
                    return null;
                }

                bitmap = ImageUtils.downloadBitmap(context, url, true);
            } else {
                bitmap = ImageUtils.downloadBitmap(context, url, false);
            }

            if (bitmap != null) {

                // After a successful download, both branches store the bitmap and return at once.
                // The put at the end therefore runs only for cache hits or when the download
                // returned null.
                if (savemode != 2) {
                    imgCache.putDisk(context, urlWithoutParams, bitmap);
                    return bitmap;
                } else if (savemode == 2) {
                    imgCache.saveBitmap(context, urlWithoutParams, bitmap);
                    return bitmap;
                } else {
                    if (imageViewRef != null) {
                        ImageView imageView = (ImageView) imageViewRef.get();
                        if (imageView != null && bitmap != null && imageView.getId() == 0) {
                            imgCache.put(context, urlWithoutParams, bitmap);
                            return bitmap;
                        }
                    }
                }
            }
        }

        imgCache.put(context, urlWithoutParams, bitmap);

        return bitmap;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return loadBitmap(params);
    }

    /**
     * A cancelled task's bitmap is dropped. Otherwise the view's current task is found through the
     * drawable type that fits the mode, and the image is set only if that task is this one, so a
     * reused view keeps its newer request.
     */
    protected void showBitmap(Bitmap bitmap) {

        if (isCancelled()) {
            bitmap = null;
        }

        if (imageViewRef != null) {
            ImageView imageView = (ImageView) imageViewRef.get();
            ImageLoadTask bitmapDownloadTask = null;

            if (savemode == 2) {
                bitmapDownloadTask = ImageUtils.getDrawableLoadTask(imageView);
            } else {
                bitmapDownloadTask = ImageUtils.getLoadTask(imageView);
            }
            // Change bitmap only if this process is still associated with it
            if ((this == bitmapDownloadTask) && bitmap != null) {

                // Clearing the replaced drawable's callback stops it from invalidating the view.
                Drawable oldDrawable = imageView.getDrawable();
                if (oldDrawable != null) {
                    oldDrawable.setCallback(null);
                }
                if (savemode != 2) {
                    ImageUtils.adjustViewSize(bitmap, imageView);
                    imageView.setImageBitmap(ImageUtils.resizeBitmap(bitmap, DisplayMetrics.DENSITY_DEFAULT));
                } else if (savemode == 2) {
                    ImageUtils.adjustViewSize(bitmap, imageView);
                    imageView.setImageBitmap(bitmap);
                } else {
                    ImageUtils.adjustViewSize(bitmap, imageView);
                    imageView.setImageBitmap(bitmap);
                }

                // Plays the qihoo_show_in animation, looked up by name, using the context passed
                // to execute.
                imageView.startAnimation(AnimationUtils.loadAnimation(context, context.getResources().getIdentifier("qihoo_show_in", "anim", context.getPackageName())));
            }
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        showBitmap((Bitmap) obj);
    }

}
