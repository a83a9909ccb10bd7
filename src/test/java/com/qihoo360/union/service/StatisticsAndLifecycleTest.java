/*
 * Checks how event counts in LogDao are reported and cleared, and how the list screen's lifecycle
 * moves UnionService.activityStatus and releases or keeps the SDK. A counter is reset only when
 * its report gets a 200 answer. Per the assertions, activityStatus is 0 while the screen is in
 * front, 1 once it is paused, and 2 after it closes with a download pending.
 */
package com.qihoo360.union.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.qihoo360.union.Host;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.AppRecord;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.db.LogRecord;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.ui.UnionAppListActivity;
import com.qihoo360.union.utils.SysUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StatisticsAndLifecycleTest {
    /**
     * App id of the weather row in the stub server's list.
     */
    static final int WEATHER = 102;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.startSdk();
    }

    @Test
    public void countsAreUploadedWhenTheSdkIsReleasedThenDeleted() throws Exception {
        ActivityController<UnionAppListActivity> screen = Host.openList();
        ListView list = screen.get().findViewById(Host.id("qihoo_union_app_lv"));
        int position = Host.position(list, WEATHER);
        // Clicking the row counts a click and starts its download.
        list.performItemClick(Host.rowView(list, position), position, position);
        // The effective download is reported at once; 200 resets it.
        Host.await(() -> Host.received("/union/down.htm") && LogDao.findByAppId(Host.app, WEATHER).getEffectDown() == 0);

        screen.pause().stop().destroy();
        // The counts survive the close: shown at least once, one click, one download.
        LogRecord weather = LogDao.findByAppId(Host.app, WEATHER);
        assertTrue(weather.getShow() > 0);
        assertEquals(1, weather.getClick());
        assertEquals(1, weather.getDownload());
        // Destroying the screen ends with the manager instance cleared.
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);

        // Unbinding triggers the upload to other.htm, after which the weather record is deleted;
        // id 103 has no record left either.
        Host.serviceController.unbind();
        Host.await(() -> Host.received("/union/other.htm") && LogDao.findByAppId(Host.app, WEATHER) == null);
        assertNull(LogDao.findByAppId(Host.app, 103));
    }

    @Test
    public void countersAreResetOnAnswer200AndNotOnAnother() throws Exception {
        // A downloaded weather app with status 0, plus one show and one click counted for it.
        AppRecord downloaded = new AppRecord();
        downloaded.setAppId(WEATHER);
        downloaded.setPackageName("org.example.weather");
        downloaded.setDownloadStatus(0);
        AppDao.insertApp(Host.app, downloaded);
        LogDao.countEvent(Host.app, 7, WEATHER, "org.example.weather", "show");
        LogDao.countEvent(Host.app, 7, WEATHER, "org.example.weather", "click");

        // refreshPlugins reports the counts; the stub answers 200, which zeroes both show and
        // click.
        Host.service.refreshPlugins();
        Host.await(() -> Host.received("/union/other.htm") && LogDao.findByAppId(Host.app, WEATHER).getShow() == 0);
        assertEquals(0, LogDao.findByAppId(Host.app, WEATHER).getClick());

        LogDao.countEvent(Host.app, 7, WEATHER, "org.example.weather", "show");
        // A 500 answer to a type 1 report leaves the new show count at 1.
        Host.service.onResult(1, (Object) Integer.valueOf(500));
        assertEquals(1, LogDao.findByAppId(Host.app, WEATHER).getShow());
    }

    @Test
    public void everyPendingReportIsClearedByItsAnswer200() throws Exception {
        String[] packages = {"org.example.weather", "org.example.chess"};
        for (int i = 0; i < packages.length; i++) {
            // Apps 102 and 103 each get an effective download and an install counted, plus a
            // pending task named package&event.
            LogDao.recordEvent(Host.app, WEATHER + i, 1, 7, packages[i], "effectDown");
            LogDao.updateCounter(Host.app, packages[i], 1, "install");
            Host.service.pendingTasks.add(packages[i] + "&effectDown");
        }
        // One 200 answer to the type 2 report clears every effectDown task and counter, not only
        // the first; the type 3 answer then does the same for installs.
        Host.service.onResult(2, (Object) Integer.valueOf(200));
        for (String name : packages) {
            Host.service.pendingTasks.add(name + "&install");
        }
        Host.service.onResult(3, (Object) Integer.valueOf(200));

        assertTrue(Host.service.pendingTasks.isEmpty());
        for (String name : packages) {
            assertEquals(0, LogDao.findByPackageName(Host.app, name).getEffectDown());
            assertEquals(0, LogDao.findByPackageName(Host.app, name).getInstall());
        }
    }

    @Test
    public void theReportsDeviceIdComesFromAnotherSourceWithoutThePhoneStatePermission() throws Exception {
        // With READ_PHONE_STATE denied, a device id is still produced.
        shadowOf(Host.app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertFalse(SysUtil.getDeviceId2(Host.app).isEmpty());
        assertEquals("CMCC", SysUtil.getOperatorName(Host.app));
    }

    @Test
    public void theScreensStatesReachTheServiceAndClosingItUnbinds() throws Exception {
        ActivityController<UnionAppListActivity> screen = Host.openList();
        assertEquals(0, Host.service.activityStatus);

        // Pausing sets status 1, and id 103 has a show count by then.
        screen.pause();
        assertEquals(1, Host.service.activityStatus);
        assertTrue(LogDao.findByAppId(Host.app, 103).getShow() > 0);
        screen.resume();
        assertEquals(0, Host.service.activityStatus);

        // Closing without a pending download releases the SDK and unbinds exactly one connection.
        screen.pause().stop().destroy();
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);
        assertEquals(1, shadowOf(Host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void closingTheScreenWithADownloadPendingKeepsTheServiceBoundInState2() throws Exception {
        ActivityController<UnionAppListActivity> screen = Host.openList();
        // Status 1 marks the weather download as pending.
        AppDao.updateDownloadStatus(Host.app, WEATHER, 1);

        screen.pause().stop().destroy();
        // Closing then moves the status to 2 and keeps both the SDK and its binding.
        Host.await(() -> Host.service.activityStatus == 2);
        assertNotNull(Host.get(UnionManager.class, "instance"));
        assertEquals(0, shadowOf(Host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void theTimerReleasesTheSdkOnlyWhenTheScreenIsNotInFront() throws Exception {
        Host.service.activityStatus = 0;
        // The task is run directly instead of waiting for the timer; with status 0 the handler
        // leaves the SDK alone.
        new ServiceTimerTask(Host.service).run();
        // A condition that is true at once still idles the main looper once, so the posted message
        // is handled.
        Host.await(() -> true);
        assertNotNull(Host.get(UnionManager.class, "instance"));

        // Status 1 means the screen is no longer in front, so the same message releases the SDK.
        Host.service.activityStatus = 1;
        new ServiceTimerTask(Host.service).run();
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);
        assertEquals(1, shadowOf(Host.app).getUnboundServiceConnections().size());
    }
}
