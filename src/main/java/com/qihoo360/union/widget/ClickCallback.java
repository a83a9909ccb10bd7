/*
 * One no-argument method; what closing does is up to the implementer.
 */
package com.qihoo360.union.widget;

/**
 * The top bar's back button callback.
 */
public interface ClickCallback {
	public void onClose();
}
