/*
 * Robolectric tests of UnionAppListActivity against the ad server stub: the shown list and what it
 * leaves out, icon loading through the caches with a fade-in, the server-error, empty-list and
 * no-network states with tap to retry, and the top bar's back button. The state tests share
 * retryShowsTheList, which checks that a tap swaps the error view for the progress view and then
 * for the full three-row list. Tests that change the stub's lists or the JVM proxy port put the
 * old value back in finally, so later tests still get the default list.
 */
package com.qihoo360.union.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.Host;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.utils.ImageCache;
import com.qihoo360.union.utils.ImageUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnionAppListActivityTest {
    /**
     * The code is both the app parameter of the list request an activity started without extras
     * sends and the key of the stub's lists map that the error tests replace.
     */
    static final String APP_CODE = "com.qihoo360.union";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.startSdk();
    }

    @Test
    public void showsTheServersAppsLeavingOutInstalledOnes() throws Exception {
        UnionAppListActivity activity = Host.openList().get();
        ListView list = activity.listView;

        assertTrue(Host.stub.requests.contains("POST /getAdInfo?app=" + APP_CODE));
        assertEquals("精品推荐", text(activity.findViewById(Host.id("qihoo_top_bar_title"))));
        assertEquals(View.GONE, activity.progressLayout.getVisibility());
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(Host.rowView(list, i).findViewById(Host.id("qihoo_item_app_name"))));
        }
        // Rows come in the server's order; per the test's name the one left out is installed, and
        // the DAO checks below expect ids 102 to 104 stored and 101 not.
        assertEquals(List.of("天气预报", "中国象棋", "掌上阅读"), names);

        View weather = Host.rowView(list, 0);
        assertEquals("一周天气早知道", text(weather.findViewById(Host.id("qihoo_item_content"))));
        // Size and download count come back formatted: here "1K", and 25000 becomes 2.5 followed
        // by the ten-thousand unit.
        assertEquals("1K", text(weather.findViewById(Host.id("qihoo_item_size"))));
        // 25000 downloads
        assertEquals("2.5万次下载", text(weather.findViewById(Host.id("qihoo_item_download_count"))));
        assertEquals("下载", text(weather.findViewById(Host.id("qihoo_item_download"))));
        assertTrue(AppDao.hasAppId(activity, 102) && AppDao.hasAppId(activity, 103) && AppDao.hasAppId(activity, 104));
        assertFalse(AppDao.hasAppId(activity, 101));
    }

    @Test
    public void iconsLoadFromTheServerIntoTheCacheAndFadeIn() throws Exception {
        UnionAppListActivity activity = Host.openList().get();
        ListView list = activity.listView;
        // getChildAt only returns rows once the ListView has laid them out, so the test waits for
        // at least one child before picking the first row's icon.
        Host.await(() -> list.getChildCount() > 0);
        ImageView shown = list.getChildAt(0).findViewById(Host.id("qihoo_item_img"));
        Host.await(() -> shown.getDrawable() instanceof BitmapDrawable);
        assertTrue(Host.received("/files/weather.png") && Host.received("/files/reader.png"));
        // A non-null disk name for the icon's URL shows the downloaded bytes went into the disk
        // cache as well as onto the view.
        assertNotNull(ImageCache.getInstance(Host.app).diskName("http://ads.example/files/weather.png"));

        // Until the icon arrives the placeholder shows; then the icon fades in.
        ImageView icon = new ImageView(activity);
        ImageUtils.loadImage(activity, "http://ads.example/files/puzzle.png", icon, false);
        // Right after the call the view holds the layered placeholder, so loadImage returns before
        // the network fetch; the bitmap replaces it later, with one animation recorded for the
        // fade.
        assertTrue(icon.getDrawable() instanceof LayerDrawable);
        Host.await(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        assertEquals(1, shadowOf(icon).getAnimations().size());

        // The files cache makes its folders, the parent too, on first use.
        try (Stream<Path> files = Files.walk(Paths.get("sdcard/360union"))) {
            // Reverse order deletes files and children before their folders, because File.delete
            // does nothing to a folder that is not empty.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        // With the cache folders gone there is nothing to find, so null is expected, and the same
        // lookup must have recreated filesCache and its parent.
        assertNull(ImageUtils.loadBitmapFromFilesCache(activity, "http://ads.example/files/chess.png"));
        assertTrue(new File("sdcard/360union/filesCache").isDirectory());
    }

    @Test
    public void serverErrorShowsTheErrorStateAndATapAsksAgain() throws Exception {
        // A null answer removes the app code's list, which makes the stub reply with errno 1.
        showsNoDataViewThenRetries(null, "服务器繁忙，点击重试");
    }

    @Test
    public void noDataShowsTheNoDataStateAndATapAsksAgain() throws Exception {
        // errno 0 with an empty data array is the empty-list case, which must give a different
        // message from the server error.
        showsNoDataViewThenRetries("{\"errno\":0,\"errmsg\":\"\",\"timestamp\":\"1\",\"packageId\":\"7\",\"data\":[]}", "暂无数据，点击重试");
    }

    /** The server answers the list with answer (none: errno 1); the screen shows text, then a tap on it loads the list. */
    private static void showsNoDataViewThenRetries(String answer, String text) throws Exception {
        // Map.remove and Map.put both return the previous value, so list holds the original bytes
        // in either branch and can be put back afterwards.
        byte[] list = answer == null ? Host.stub.lists.remove(APP_CODE)
                : Host.stub.lists.put(APP_CODE, answer.getBytes(StandardCharsets.UTF_8));
        try {
            UnionAppListActivity activity = Robolectric.buildActivity(UnionAppListActivity.class).setup().get();
            Host.await(() -> activity.noDataView.getVisibility() == View.VISIBLE);
            assertEquals(text, text(activity.noDataView));
            assertEquals(View.GONE, activity.listView.getVisibility());
            assertEquals(View.GONE, activity.noNetLayout.getVisibility());

            // The list is restored before the tap so the retry gets the three default apps; the
            // finally repeats this in case an assertion fails first.
            Host.stub.lists.put(APP_CODE, list);
            retryShowsTheList(activity, activity.noDataView);
        } finally {
            Host.stub.lists.put(APP_CODE, list);
        }
    }

    @Test
    public void noAnswerShowsTheNoNetworkStateWithRetryAndWifiSettings() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 takes a free port, and closing the socket right away leaves the proxy
        // pointing at a port nothing listens on, so the request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        UnionAppListActivity activity;
        try {
            activity = Robolectric.buildActivity(UnionAppListActivity.class).setup().get();
            Host.await(() -> activity.noNetLayout.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.noDataView.getVisibility());
        } finally {
            // The real proxy port must be back before the retry below, or the retry would fail the
            // same way.
            System.setProperty("http.proxyPort", port);
        }
        activity.findViewById(Host.id("qihoo_net_config")).performClick();
        // The network-settings button is expected to start the Wi-Fi settings screen; Robolectric
        // records the intent instead of opening it.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        retryShowsTheList(activity, activity.findViewById(Host.id("qihoo_no_net")));
    }

    @Test
    public void theTopBarsBackButtonClosesTheScreen() throws Exception {
        UnionAppListActivity activity = Host.openList().get();

        activity.findViewById(Host.id("qihoo_top_bar_back")).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void retryShowsTheList(UnionAppListActivity activity, View retry) throws Exception {
        retry.performClick();
        // The progress view must be showing and both error views hidden right after the click,
        // before any answer arrives.
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.noNetLayout.getVisibility());
        assertEquals(View.GONE, activity.noDataView.getVisibility());
        Host.await(() -> activity.listView.getVisibility() == View.VISIBLE);
        assertEquals(3, activity.listView.getAdapter().getCount());
    }

    private static String text(View view) {
        // Every view passed here must be a TextView; anything else fails the test with a
        // ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
