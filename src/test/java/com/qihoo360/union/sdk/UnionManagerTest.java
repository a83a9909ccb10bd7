/*
 * Checks that getInstance binds UnionService, that startAppList refuses the unsigned test host,
 * and that AppListLauncher waits for the connection before starting the list. Host.start in setUp
 * gives each test fresh singletons and a service ready to bind.
 */
package com.qihoo360.union.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qihoo360.union.Host;
import com.qihoo360.union.ui.UnionAppListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnionManagerTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void getInstanceBindsTheServiceInTheBackground() throws Exception {
        UnionManager manager = Host.startSdk();

        // The manager's service is the very binder that Host.start registered.
        assertSame(Host.binder, UnionManager.service.asBinder());
        assertSame(manager, UnionManager.getInstance(Host.app));
        assertEquals("0.1.6", manager.getSDKVersion());
    }

    @Test
    public void startAppListRefusesAHostWhoseSignatureDoesNotMatchItsKey() throws Exception {
        Host.startSdk();
        try {
            UnionManager.startAppList();
            fail("the caller check let an unsigned host through");
        } catch (SecurityException expected) {
        }
        // The refusal happens before any activity is started.
        assertEquals(null, shadowOf(Host.app).getNextStartedActivity());
    }

    @Test
    public void appListLauncherWaitsForTheServiceThenStartsTheList() throws Exception {
        // There is no wait here, so the binding is still in flight when the launcher starts.
        UnionManager manager = UnionManager.getInstance(Host.app);
        Thread launcher = new Thread(new AppListLauncher());
        launcher.start();
        // WAITING means the launcher is blocked, waiting on the connection that has not arrived
        // yet.
        while (launcher.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // A call on the main thread before the connection waits for it elsewhere, beside the launcher.
        manager.changeActivityStatus(1);
        Thread.sleep(200);

        // await runs the main looper, which delivers the connection; the status change must then
        // reach the service as 1.
        Host.await(() -> UnionManager.service != null && Host.get(Host.service, "activityStatus").equals(1));
        Intent started = null;
        // The launcher starts the activity off the main thread, so the test polls for up to 100 ×
        // 20 ms = 2 s.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(Host.app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(UnionAppListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
