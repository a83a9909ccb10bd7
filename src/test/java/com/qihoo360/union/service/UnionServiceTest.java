/*
 * Drives downloads through the list screen against the stub server. It covers a full download with
 * its md5 check, report and install prompt; retries on an md5 mismatch; refusal without a network;
 * cancelling from the notification or the button and resuming by range; a server that ignores the
 * range; ApkItem parceling; and installs that release the SDK. HeldDownload replaces the proxy
 * port for its lifetime, so the APK passes through a local server that stops halfway until
 * released, which lets a test act while a download is running.
 */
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
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo360.union.Host;
import com.qihoo360.union.db.AppDao;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.db.LogDao;
import com.qihoo360.union.download.ApkItem;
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
        // Records the thread each notification arrives on; the list is synchronized in case other
        // threads add to it.
        DownloadObservable.getInstance(Host.app).addObserver((observable, data) -> observedOn.add(Thread.currentThread()));
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);

        // Status 0 marks a finished download; the button then reads install.
        Host.await(() -> Host.row(list, position).get("download_status").equals(0));
        File apk = weatherApk();
        // The file on the card has the md5 of the stub's weather.apk.
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(apk.getPath()));
        // The rows change on the main thread only, also when the download thread finishes.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), observedOn);
        assertEquals("安装", buttonText(position));
        // The app table lists weather as downloaded, and the click is counted once.
        assertEquals(WEATHER, AppDao.queryDownloaded(Host.app).get(0).getAppId());
        assertEquals(1, LogDao.findByAppId(Host.app, WEATHER).getClick());
        Host.await(() -> Host.received("/union/down.htm"));

        // The SDK then asks the system to install: a VIEW intent for the file with the APK MIME
        // type.
        Intent install = shadowOf(Host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadWhoseMd5NeverMatchesIsRetriedTwiceThenItsRowLeaves() throws Exception {
        // App 104's file never matches its md5.
        int position = Host.position(list, 104);
        list.performItemClick(Host.rowView(list, position), position, position);

        // Its row leaves and two rows remain.
        Host.await(() -> Host.position(list, 104) == -1 && list.getCount() == 2);
        // Three GETs of the same file: the first try and two retries.
        assertEquals(3, Host.stub.requests.stream().filter(r -> r.equals("GET /files/reader.apk")).count());
        // The failed file is removed from the card, and nothing stays pending.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/org.example.reader.apk").exists());
        assertFalse(AppDao.hasDownloadPending(Host.app));
    }

    @Test
    public void withoutANetworkTheDownloadIsRefused() throws Exception {
        // The network is off before the tap, so no download starts.
        Host.setNetwork(false);
        int position = Host.position(list, WEATHER);
        list.performItemClick(Host.rowView(list, position), position, position);
        // Status 4 marks the refusal; the button keeps its download label, and weather.apk is
        // never requested.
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
        // While held, every request the SDK makes goes through HeldDownload's server.
        try (HeldDownload held = new HeldDownload()) {
            list.performItemClick(Host.rowView(list, position), position, position);
            held.awaitRequest();
            // Starting from byte 0, the server stops at the middle of the file, so the progress
            // reads 50%.
            Host.await(() -> notificationText("qihoo_tv_download_progress_text").equals("50%"));
            // The update keeps what the notification showed from its start.
            assertEquals("正在下载天气预报，点击取消下载", notificationText("qihoo_tv_download_title"));

            // The system sends the notification's own intent when it is tapped.
            notifications().get(0).contentIntent.send();
            // Status 3 marks the cancel, and the notification is gone.
            Host.await(() -> Host.row(list, position).get("download_status").equals(3));
            assertEquals(0, notifications().size());
            // release lets the server finish and waits for the download thread to end.
            held.release();
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已取消下载"));
        assertFalse(AppDao.hasDownloadPending(Host.app));

        try (HeldDownload held = new HeldDownload()) {
            // The second tap resumes from the 703 bytes already on the card.
            list.performItemClick(Host.rowView(list, position), position, position);
            held.awaitRequest();
            // The notification shows the share of the whole file on the card.
            Host.await(() -> notificationText("qihoo_tv_download_progress_text").equals(100 * weatherApk().length() / 1406 + "%"));
            held.release();
            Host.await(() -> Host.row(list, position).get("download_status").equals(0));
            // One ranged request brought the rest: the md5 matches at once, with no retry.
            assertEquals(List.of("bytes=703-"), held.ranges);
        }
        // The joined file has the full file's md5.
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(weatherApk().getPath()));
    }

    @Test
    public void aServerThatIgnoresTheRangeSendsTheWholeFileWhichReplacesThePartOnTheCard() throws Exception {
        weatherApk().getParentFile().mkdirs();
        // 703 zero bytes act as a partial file already on the card.
        Files.write(weatherApk().toPath(), new byte[703]);
        int position = Host.position(list, WEATHER);
        try (HeldDownload held = new HeldDownload()) {
            // The server answers 200 with the whole file from byte 0, so the SDK must overwrite
            // the partial file rather than append to it.
            held.ignoresRange = true;
            list.performItemClick(Host.rowView(list, position), position, position);
            held.awaitRequest();
            held.release();
            Host.await(() -> Host.row(list, position).get("download_status").equals(0));
            // The SDK still asked for the rest from byte 703.
            assertEquals(List.of("bytes=703-"), held.ranges);
        }
        assertEquals("fa54421651770b60d8e46d7716fd80bd", CryptoUtils.fileMd5Hex(weatherApk().getPath()));
    }

    @Test
    public void anApkItemKeepsItsMd5ThroughAParcel() {
        ApkItem item = new ApkItem();
        item.md5 = "fa54421651770b60d8e46d7716fd80bd";
        item.url = "http://ads.example/files/weather.apk";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the written data.
        parcel.setDataPosition(0);
        ApkItem read = ApkItem.CREATOR.createFromParcel(parcel);
        assertEquals(item.md5, read.md5);
        assertEquals(item.url, read.url);
    }

    @Test
    public void tappingTheButtonOfADownloadingRowCancelsIt() throws Exception {
        int position = Host.position(list, WEATHER);
        try (HeldDownload held = new HeldDownload()) {
            // Tapping the button, not the row, also starts the download and counts a click.
            Host.rowView(list, position).findViewById(Host.id("qihoo_item_download")).performClick();
            held.awaitRequest();
            assertEquals(1, LogDao.findByAppId(Host.app, WEATHER).getClick());
            assertEquals("下载中", buttonText(position));

            // A second tap while downloading cancels with status 3, and the label returns to
            // download.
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
        Host.service.activityStatus = 2;
        Host.service.watchedPackages.add(WEATHER_PACKAGE);
        Host.service.watchedPackages.add("org.example.chess");

        // The system broadcast for the weather package reports the install and removes the row,
        // but the SDK stays while chess is still watched.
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
        // Builds a fresh row view so the label shows the row's current state.
        return ((TextView) Host.rowView(list, position).findViewById(Host.id("qihoo_item_download"))).getText().toString();
    }

    private static List<Notification> notifications() {
        return shadowOf(Host.app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String notificationText(String id) {
        // Inflates the first notification's RemoteViews to read a text from it.
        View view = notifications().get(0).contentView.apply(Host.app, null);
        return ((TextView) view.findViewById(Host.id(id))).getText().toString();
    }

    private static File weatherApk() {
        // Where the SDK saves the weather APK on external storage.
        return new File(Environment.getExternalStorageDirectory(), "360union/360UnionDownload/" + WEATHER_PACKAGE + ".apk");
    }

    /** Stands between the SDK and the APK: the download holds at the middle of the bytes it asks for until release(). */
    static class HeldDownload implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port.
         */
        final ServerSocket server = new ServerSocket(0);
        /**
         * Opened once the first part has been sent and flushed.
         */
        final CountDownLatch requested = new CountDownLatch(1);
        /**
         * Holds every APK answer at its middle until release or close.
         */
        final CountDownLatch released = new CountDownLatch(1);
        /**
         * The Range header value of each APK request, or bytes=0- when there was none.
         */
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        /**
         * The stub's port, restored on close.
         */
        final String proxyPort = System.getProperty("http.proxyPort");
        /**
         * Absolute offset where the answer pauses; volatile because the server thread writes it
         * and the test thread reads it.
         */
        volatile int held;
        /**
         * Set by the test before the tap; it makes the server send from byte 0 whatever range was
         * asked.
         */
        volatile boolean ignoresRange;
        /**
         * The SDK's thread for this download, taken in awaitRequest so that release can wait for
         * it.
         */
        DownloadThread download;

        HeldDownload() throws Exception {
            // Pointing the proxy port here sends every SDK request to this server, icons included.
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try {
                    while (true) {
                        // accept throws once close shuts the server, which ends this loop.
                        Socket socket = server.accept();
                        // Each connection gets its own thread, so a held APK does not block icon
                        // requests.
                        new Thread(() -> answer(socket)).start();
                    }
                } catch (Exception e) {
                    // the test closed the server
                }
            }).start();
        }

        // Sends the APK from the start of the asked range (of the file, when it ignores the range) to its middle, the rest after release(); icons the list asks for meanwhile are not found.
        private void answer(Socket socket) {
            try (socket) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String request = reader.readLine();
                String range = "bytes=0-";
                // Reads header lines up to the blank line that ends them.
                for (String header = reader.readLine(); !header.isEmpty(); header = reader.readLine()) {
                    if (header.toLowerCase().startsWith("range: ")) {
                        // Seven characters is the length of the header name with its colon and
                        // space.
                        range = header.substring(7);
                    }
                }
                // The start offset sits between bytes= and the dash: bytes=703- gives 703.
                int from = ignoresRange ? 0 : Integer.parseInt(range.substring(6, range.indexOf('-')));
                OutputStream out = socket.getOutputStream();
                if (request.contains(".apk")) {
                    ranges.add(range);
                    byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("basedir", ".."), "stubs/files/weather.apk"));
                    // From byte 703 of 1406 this is a 206 with Content-Range bytes 703-1405/1406
                    // and Content-Length 703; from byte 0 it is a plain 200.
                    String status = from == 0 ? "200 OK" : "206 Partial Content\r\nContent-Range: bytes " + from + "-" + (apk.length - 1) + "/" + apk.length;
                    out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (apk.length - from) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // The middle of what is sent: (703 + 1406) / 2 = 1054, or 703 when sending
                    // from byte 0.
                    held = (from + apk.length) / 2;
                    out.write(apk, from, held - from);
                    out.flush();
                    requested.countDown();
                    // Blocks until release or close counts the latch down.
                    released.await();
                    out.write(apk, held, apk.length - held);
                } else {
                    // Everything else, such as list icons, gets an empty 404.
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                }
                out.flush();
            } catch (Exception e) {
                // the test closed the server
            }
        }

        /** Waits until the download has written the held bytes. */
        void awaitRequest() throws Exception {
            // Waiting until the card's length equals held ensures the download thread has written
            // every byte sent.
            Host.await(() -> requested.getCount() == 0 && weatherApk().length() == held);
            download = Host.service.getApkItem(WEATHER).downloadThread;
        }

        /** Lets the rest of the APK go and waits until the download thread has ended. */
        void release() throws Exception {
            released.countDown();
            Host.await(() -> !download.isAlive());
        }

        @Override
        public void close() throws Exception {
            // Restores the stub's port, frees any held answer and closes the server so its threads
            // end.
            System.setProperty("http.proxyPort", proxyPort);
            released.countDown();
            server.close();
        }
    }
}
