/*
 * Robolectric tests of UnionAppLazyloadActivity opened with an "applist" extra. The first test
 * checks that it asks the server for that app code's list, shows two rows with a footer, writes
 * the APK to external storage when a row's download button is clicked, and updates the row when a
 * DOWNLOAD_CANCEL broadcast arrives. The second test uses a subclass that caps the count at two to
 * check paging through the footer and that the cancel receiver is gone once the screen is
 * destroyed. Each test needs Host.start and then Host.startSdk to have run first.
 */
package com.qihoo360.union.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnionAppLazyloadActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.startSdk();
    }

    @Test
    public void showsTheListOfItsAppCodeDownloadsAndMarksACancelledRow() throws Exception {
        // The "applist" extra picks the app code, which must appear verbatim as app=games in the
        // recorded getAdInfo request checked below.
        Intent intent = new Intent(Host.app, UnionAppLazyloadActivity.class).putExtra("applist", "games");
        // setup() drives the activity through create, start and resume, so the list request is
        // already under way when the view lookup runs.
        UnionAppLazyloadActivity activity = Robolectric.buildActivity(UnionAppLazyloadActivity.class, intent).setup().get();
        ListView list = activity.findViewById(Host.id("qihoo_union_app_lv"));
        // The rows arrive asynchronously, so nothing about the list is asserted until the wait
        // sees the two items; the footer is counted separately below.
        Host.await(() -> Host.adapter(list).getCount() == 2);

        assertTrue(Host.stub.requests.contains("POST /getAdInfo?app=games"));
        assertEquals(1, list.getFooterViewsCount());
        assertEquals("数字拼图", ((TextView) Host.rowView(list, 1).findViewById(Host.id("qihoo_item_app_name"))).getText().toString());
        View button = Host.rowView(list, 1).findViewById(Host.id("qihoo_item_download"));
        assertEquals("下载", ((TextView) button).getText().toString());

        // The click starts the download of the second row's app; the test then expects the row's
        // map to hold 0 under download_status, the server to have served puzzle.apk, and the file
        // to be named after the package under 360union/360UnionDownload.
        button.performClick();
        Host.await(() -> Host.row(list, 1).get("download_status").equals(0));
        assertTrue(Host.received("/files/puzzle.apk"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/org.example.puzzle.apk").exists());

        // The cancel goes out as an app-wide broadcast keyed by the ID extra 105, and the test
        // expects the same row's download_status to change to 3.
        activity.sendBroadcast(new Intent(UnionAppLazyloadActivity.DOWNLOAD_CANCEL).putExtra("ID", 105));
        Host.await(() -> Host.row(list, 1).get("download_status").equals(3));
    }

    /** The screen with a limit of two apps. */
    public static class LimitedScreen extends UnionAppLazyloadActivity {
        /**
         * With the cap at 2 and a server answer of two apps, one load fills a whole page, which is
         * what makes hasNoMore report true below.
         */
        @Override
        protected int getMaxCount() {
            return 2;
        }
    }

    @Test
    public void aLoadedPageCountsAndLetsTheNextLoadStartAndTheReceiverLeavesWithTheScreen() throws Exception {
        Intent intent = new Intent(Host.app, LimitedScreen.class).putExtra("applist", "games");
        ActivityController<LimitedScreen> screen = Robolectric.buildActivity(LimitedScreen.class, intent).setup();
        ListView list = screen.get().findViewById(Host.id("qihoo_union_app_lv"));
        Host.await(() -> Host.adapter(list).getCount() == 2);
        assertTrue(screen.get().hasNoMore());

        // The footer's retry asks for the next page.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(Host.id("qihoo_no_data")).performClick();
        // The stub answers the same list again, so the second page appends the same two apps for a
        // count of 4, and exactly two list requests are expected.
        Host.await(() -> Host.adapter(list).getCount() == 4);
        assertEquals(2, Host.stub.requests.stream().filter(r -> r.equals("POST /getAdInfo?app=games")).count());

        // The full lifecycle must run down to destroy before the check, since the receiver is
        // looked up on the application rather than the activity.
        screen.pause().stop().destroy();
        Intent cancel = new Intent(UnionAppLazyloadActivity.DOWNLOAD_CANCEL);
        assertTrue(shadowOf(Host.app).getReceiversForIntent(cancel).stream().noneMatch(r -> r instanceof CancelReceiver));
    }
}
