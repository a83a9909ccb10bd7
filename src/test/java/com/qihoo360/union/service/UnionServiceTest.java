package com.qihoo360.union.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.Host;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.util.CryptoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnionServiceTest {
    static final int WEATHER = 102;
    static final String WEATHER_PACKAGE = "org.example.weather";
    ListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.startSdk();
        list = Host.openList().get().findViewById(Host.id("qihoo_union_app_lv"));
    }

    @Test
    public void tappingARowDownloadsChecksReportsAndAsksToInstall() throws Exception {
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);

        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        File apk = new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/" + WEATHER_PACKAGE + ".apk");
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(apk.getPath()));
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
    }

    @Test
    public void theNotificationsCancelBroadcastStopsTheDownload() throws Exception {
        int position = Host.position(list, WEATHER);
        try (HeldDownload held = new HeldDownload()) {
            list.performItemClick(Host.rowView(list, position), position, position);
            held.awaitRequest();
            assertEquals(1, notifications().size());

            Host.app.sendBroadcast(new Intent(UnionManager.ACTION_DOWNLOAD_CANCEL).putExtra(UnionManager.EXTRA_KEY_DOWNLOAD_ID, WEATHER));
            Host.await(() -> Host.row(list, position).get("download_status").equals(3));
            assertEquals(0, notifications().size());
            held.release();
            Host.await(() -> !AppDao.hasDownloadPending(Host.app));
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已取消下载"));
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
            Host.await(() -> !AppDao.hasDownloadPending(Host.app));
        }
        assertEquals("下载", buttonText(position));
    }

    @Test
    public void anInstalledPackageLeavesTheListIsReportedAndReleasesTheSdk() throws Exception {
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);
        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        // The screen was closed while downloads went on: the service watches the package.
        Host.service.connectionState = 2;
        Host.service.watchedPackages.add(WEATHER_PACKAGE);

        Host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WEATHER_PACKAGE)));
        Host.await(() -> Host.received("/union/install.htm"));
        assertEquals(-1, Host.position(list, WEATHER));
        Host.await(() -> Host.get(UnionManager.class, "instance") == null);
        assertEquals(1, shadowOf(Host.app).getUnboundServiceConnections().size());
    }

    private String buttonText(int position) {
        return ((TextView) Host.rowView(list, position).findViewById(Host.id("qihoo_item_download"))).getText().toString();
    }

    private static java.util.List<?> notifications() {
        return shadowOf(Host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Stands between the SDK and the APK: the download waits until release(). */
    static class HeldDownload implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0);
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        final String proxyPort = System.getProperty("http.proxyPort");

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

        // Holds the APK until release(); icons the list asks for meanwhile are not found.
        private void answer(Socket socket) {
            try (socket) {
                String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                String response = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                if (request.contains(".apk")) {
                    requested.countDown();
                    released.await();
                    response = "HTTP/1.1 200 OK\r\nContent-Length: 4\r\nConnection: close\r\n\r\nAPK!";
                }
                OutputStream out = socket.getOutputStream();
                out.write(response.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (Exception e) {
                // the test closed the server
            }
        }

        void awaitRequest() throws Exception {
            Host.await(() -> requested.getCount() == 0);
        }

        void release() {
            released.countDown();
        }

        @Override
        public void close() throws Exception {
            System.setProperty("http.proxyPort", proxyPort);
            release();
            server.close();
        }
    }
}
