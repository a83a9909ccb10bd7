package com.qihoo360.union.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.Host;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.download.DownloadThread;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.ui.UnionAppListActivity;
import com.qihoo360.union.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnionServiceTest {
    static final int WEATHER = 102;
    static final String WEATHER_PACKAGE = "org.example.weather";
    ActivityController<UnionAppListActivity> screen;
    ListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.startSdk();
        screen = Host.openList();
        list = screen.get().findViewById(Host.id("qihoo_union_app_lv"));
    }

    @Test
    public void tappingARowDownloadsChecksReportsAndAsksToInstall() throws Exception {
        List<Thread> observedOn = Collections.synchronizedList(new ArrayList<Thread>());
        DownloadObservable.getInstance(Host.app).addObserver((observable, data) -> observedOn.add(Thread.currentThread()));
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);

        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        File apk = weatherApk();
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(apk.getPath()));
        // The rows change on the main thread only, also when the download thread finishes.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), observedOn);
        assertEquals("安装", buttonText(position));
        assertEquals(WEATHER, AppDao.queryNotDownloaded(Host.app).get(0).getAppId());
        assertEquals(1, LogDao.findByAppId(Host.app, WEATHER).getClick());
        Host.await(() -> Host.received("/union/down.htm"));

        Intent install = shadowOf(Host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadWhoseMd5NeverMatchesIsRetriedTwiceThenItsRowLeaves() throws Exception {
        int position = Host.position(list, 104);
        list.performItemClick(Host.rowView(list, position), position, position);

        Host.await(() -> Host.position(list, 104) == -1 && list.getCount() == 2);
        assertEquals(3, Host.stub.requests.stream().filter(r -> r.equals("GET /files/reader.apk")).count());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/org.example.reader.apk").exists());
        assertFalse(AppDao.hasDownloadPending(Host.app));
    }

    @Test
    public void withoutANetworkTheDownloadIsRefused() throws Exception {
        Host.setNetwork(false);
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);
        Host.await(() -> Host.row(list, position).get("download_status").equals(4));

        assertEquals("无法连接网络，请检查网络设置。", ShadowToast.getTextOfLatestToast());
        assertEquals("下载", buttonText(position));
        assertFalse(Host.received("/files/weather.apk"));
        // Nothing is left downloading, so closing the screen releases the SDK.
        assertFalse(AppDao.hasDownloadPending(Host.app));
        screen.pause().stop().destroy();
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);
    }

    @Test
    public void aTapOnTheNotificationCancelsTheDownloadAndATapOnTheRowResumesIt() throws Exception {
        int position = Host.position(list, WEATHER);
        try (HeldDownload held = new HeldDownload()) {
            list.performItemClick(Host.rowView(list, position), position, position);
            held.awaitRequest();
            assertEquals(1, notifications().size());

            // The system sends the notification's own intent when it is tapped.
            notifications().get(0).contentIntent.send();
            Host.await(() -> Host.row(list, position).get("download_status").equals(3));
            assertEquals(0, notifications().size());
            held.release();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已取消下载"));
        assertFalse(AppDao.hasDownloadPending(Host.app));

        list.performItemClick(Host.rowView(list, position), position, position);
        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        // One ranged request brings the rest: the md5 matches at once, with no retry.
        assertEquals(List.of("GET /files/weather.apk"), Host.stub.requests.stream().filter(r -> r.contains(".apk")).toList());
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(weatherApk().getPath()));
    }

    @Test
    public void tappingTheButtonOfADownloadingRowCancelsIt() throws Exception {
        int position = Host.position(list, WEATHER);
        try (HeldDownload held = new HeldDownload()) {
            Host.rowView(list, position).findViewById(Host.id("qihoo_item_download")).performClick();
            held.awaitRequest();
            assertEquals(1, LogDao.findByAppId(Host.app, WEATHER).getClick());
            assertEquals("下载中", buttonText(position));

            Host.rowView(list, position).findViewById(Host.id("qihoo_item_download")).performClick();
            Host.await(() -> Host.row(list, position).get("download_status").equals(3));
            held.release();
        }
        assertEquals("下载", buttonText(position));
    }

    @Test
    public void anInstalledPackageLeavesTheListIsReportedAndReleasesTheSdk() throws Exception {
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);
        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        // The screen was closed while downloads went on: the service watches both downloaded packages.
        Host.service.connectionState = 2;
        Host.service.watchedPackages.add(WEATHER_PACKAGE);
        Host.service.watchedPackages.add("org.example.chess");

        Host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WEATHER_PACKAGE)));
        Host.await(() -> Host.received("/union/install.htm"));
        assertEquals(-1, Host.position(list, WEATHER));
        assertNotNull(Host.get(UnionManager.class, "instance"));

        // The last watched package releases the SDK.
        Host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.chess")));
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);
        assertEquals(1, shadowOf(Host.app).getUnboundServiceConnections().size());
    }

    private String buttonText(int position) {
        return ((TextView) Host.rowView(list, position).findViewById(Host.id("qihoo_item_download"))).getText().toString();
    }

    private static List<Notification> notifications() {
        return shadowOf(Host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static File weatherApk() {
        return new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/" + WEATHER_PACKAGE + ".apk");
    }

    /** Stands between the SDK and the APK: the download holds the APK's first HELD bytes until release(). */
    static class HeldDownload implements AutoCloseable {
        static final int HELD = 1000;
        final ServerSocket server = new ServerSocket(0);
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        final String proxyPort = System.getProperty("http.proxyPort");
        DownloadThread download;

        HeldDownload() throws Exception {
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> answer(socket)).start();
                    }
                } catch (Exception e) {
                    // the test closed the server
                }
            }).start();
        }

        // Sends the first HELD bytes of the APK, the rest after release(); icons the list asks for meanwhile are not found.
        private void answer(Socket socket) {
            try (socket) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                OutputStream out = socket.getOutputStream();
                if (request.contains(".apk")) {
                    byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("basedir", ".."), "stubs/files/weather.apk"));
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(apk, 0, HELD);
                    out.flush();
                    requested.countDown();
                    released.await();
                    out.write(apk, HELD, apk.length - HELD);
                } else {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
            } catch (Exception e) {
                // the test closed the server
            }
        }

        /** Waits until the download has written the held bytes. */
        void awaitRequest() throws Exception {
            Host.await(() -> requested.getCount() == 0 && weatherApk().length() == HELD);
            download = Host.service.getApkItem(WEATHER).downloadTread;
        }

        /** Lets the rest of the APK go and waits until the cancelled download has ended. */
        void release() throws Exception {
            released.countDown();
            Host.await(() -> !download.isAlive());
        }

        @Override
        public void close() throws Exception {
            System.setProperty("http.proxyPort", proxyPort);
            released.countDown();
            server.close();
        }
    }
}
