/*
 * Configures top-bar views from parallel arrays. Each view gets its visibility. The view with id
 * qihoo_top_bar_back becomes a clickable button that calls callback.onClose through
 * BackClickListener, and qihoo_top_bar_title receives the title text.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qihoo360.union.widget.ClickCallback;

public class TopBarUtils {

    public static void setupTopBar(final Context context, View views[], int visibilities[], String title, ClickCallback callback) {

        // visibilities must be at least as long as views. A view set to GONE is skipped after its
        // visibility is applied, and the ids are resolved by name on every iteration.
        for (int i = 0, visibilityLen = views.length; i < visibilityLen; i++) {

            View view = views[i];
            view.setVisibility(visibilities[i]);
            if (View.GONE == visibilities[i]) {
                continue;
            }

            // Back button
            int resId = view.getId();
            if (resId == context.getResources().getIdentifier("qihoo_top_bar_back", "id", context.getPackageName())) {
                view.setClickable(true);
                view.setBackgroundResource(context.getResources().getIdentifier("qihoo_topbar_btn", "drawable", context.getPackageName()));
                view.setOnClickListener(new BackClickListener(callback));
                continue;
            }

            // Title
            if (resId == context.getResources().getIdentifier("qihoo_top_bar_title", "id", context.getPackageName())) {
                TextView tvTitle = (TextView) view;
                tvTitle.setText(title);
                continue;
            }
        }
    }

}
