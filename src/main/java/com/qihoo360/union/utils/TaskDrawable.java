/*
 * A one-layer LayerDrawable that draws the placeholder unchanged, so the ImageView keeps a
 * reference to the pending task that getTask returns.
 */
package com.qihoo360.union.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The loading placeholder an ImageView shows while its ImageLoadTask runs; it carries that task.
 */
class TaskDrawable extends LayerDrawable implements TaskDrawableHolder {

	private final ImageLoadTask task;

	TaskDrawable(Drawable placeholder, ImageLoadTask task) {
		super(new Drawable[] { placeholder });
		this.task = task;
	}

	public ImageLoadTask getTask() {
		return task;
	}
}
