/*
 * Runs the path a host app takes and prints what it sees. It starts the fixture, binds the SDK and
 * tries startAppList, then opens the list screen directly and prints the title and each row's
 * name, size and button label.
 */
package com.qihoo360.union;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.ui.UnionAppListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What a host app does with the SDK, with Robolectric as Android and the ad server's stand-in behind the
 * proxy setting. Run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Host.start();
        System.out.println("ad server stand-in on 127.0.0.1:" + Host.stub.port() + " (http.proxyHost/http.proxyPort)");
        UnionManager manager = Host.startSdk();
        System.out.println("SDK " + manager.getSDKVersion() + " bound to UnionService");

        try {
            // startAppList is expected to throw SecurityException here, as UnionManagerTest shows
            // for an unsigned host; catching it lets the example go on.
            UnionManager.startAppList();
        } catch (SecurityException refused) {
            System.out.println("startAppList refused: " + refused.getMessage());
        }

        // Behind the check: what AppListLauncher does once the service is bound.
        Intent intent = new Intent(Host.app, UnionAppListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs create, start and resume; the list is shown only after its rows arrive, hence
        // the wait.
        UnionAppListActivity screen = Robolectric.buildActivity(UnionAppListActivity.class, intent).setup().get();
        ListView list = screen.findViewById(Host.id("qihoo_union_app_lv"));
        Host.await(() -> list.getVisibility() == View.VISIBLE);
        System.out.println(text(screen.findViewById(Host.id("qihoo_top_bar_title"))));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row view per position reflects the row's current state.
            View row = Host.rowView(list, i);
            System.out.println("  " + text(row.findViewById(Host.id("qihoo_item_app_name")))
                    + "  " + text(row.findViewById(Host.id("qihoo_item_size")))
                    + "  [" + text(row.findViewById(Host.id("qihoo_item_download"))) + "]");
        }
    }

    private static String text(View view) {
        // Each looked-up view must be a TextView, or the cast fails.
        return ((TextView) view).getText().toString();
    }
}
