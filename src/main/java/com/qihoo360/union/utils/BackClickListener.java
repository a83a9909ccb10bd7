/*
 * Adapts a ClickCallback to a view click listener, so any click on the attached view calls the
 * callback's onClose.
 */
package com.qihoo360.union.utils;

import android.view.View;
import android.view.View.OnClickListener;

import com.qihoo360.union.widget.ClickCallback;

class BackClickListener implements OnClickListener {

    private final ClickCallback callback;

    BackClickListener(ClickCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.onClose();
    }

}
