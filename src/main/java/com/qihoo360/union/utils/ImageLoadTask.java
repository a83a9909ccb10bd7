package com.qihoo360.union.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTaskEx {
    String url;
    // 2 uses the files cache
    private int savemode;
    private int extra;
    private final WeakReference imageViewRef;
    private Context mode;

    public ImageLoadTask(ImageView imageView) {

        imageViewRef = new WeakReference(imageView);
    }

    protected Bitmap loadBitmap(Object... aobj) {
        mode = (Context) aobj[0];
        url = (String) aobj[1];
        savemode = ((Integer) aobj[2]).intValue();
        if (aobj.length > 3) {
            extra = ((Integer) aobj[3]).intValue();
        }

        ImageCache imgCache = ImageCache.getInstance(mode);
        Bitmap bitmap = null;

        String urlWithoutParams = url;

        if (imageViewRef != null) {
            ImageView imageView = (ImageView) imageViewRef.get();
        }

        if (savemode == 2) {
            bitmap = ImageUtils.loadBitmapFromFilesCache(mode, urlWithoutParams);
        } else if (imgCache.contains(urlWithoutParams)) {

            if (ImageUtils.freeMemoryIfLow(mode)) {
                return null;
            }

            bitmap = ImageUtils.loadBitmapFromCache(mode, urlWithoutParams, false);
        }

        if (bitmap == null) {
            if (savemode == 2) {
                if (ImageUtils.freeMemoryIfLow(mode)) {
                    return null;
                }

                bitmap = ImageUtils.downloadBitmap(mode, url, true);
            } else {
                bitmap = ImageUtils.downloadBitmap(mode, url, false);
            }

            if (bitmap != null) {

                if (savemode != 2) {
                    imgCache.putDisk(mode, urlWithoutParams, bitmap);
                    return bitmap;
                } else if (savemode == 2) {
                    imgCache.saveBitmap(mode, urlWithoutParams, bitmap);
                    return bitmap;
                } else {
                    if (imageViewRef != null) {
                        ImageView imageView = (ImageView) imageViewRef.get();
                        if (imageView != null && bitmap != null && imageView.getId() == 0) {
                            imgCache.put(mode, urlWithoutParams, bitmap);
                            return bitmap;
                        }
                    }
                }
            }
        }

        imgCache.put(mode, urlWithoutParams, bitmap);

        return bitmap;
    }

    @Override
    protected Object doInBackground(Object[] arg0)
    {
        return loadBitmap(arg0);
    }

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

                Drawable oldDrawable2 = imageView.getDrawable();
                if (oldDrawable2 != null) {
                    oldDrawable2.setCallback(null);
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

                imageView.startAnimation(AnimationUtils.loadAnimation(mode, mode.getResources().getIdentifier("qihoo_show_in", "anim", mode.getPackageName())));
            }
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        showBitmap((Bitmap) obj);
    }

}
