/*
 * Implemented by TaskDrawable to hand out the ImageLoadTask it carries.
 */
package com.qihoo360.union.utils;

interface TaskDrawableHolder {
	ImageLoadTask getTask();
}
