/*
 * start must run first in every test. It rebuilds the Android side on Robolectric's fresh
 * application, nulls the SDK's static singletons by reflection, starts the stub server once per
 * JVM, and creates a real UnionService whose binder answers bindService. The other methods read
 * the resulting state: startSdk and openList wait for binding and for rows, the row helpers look
 * through the list's adapter, and await drives the main looper while SDK threads run. The static
 * fields are shared by all tests in the JVM.
 */
package com.qihoo360.union;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.qihoo360.union.db.DatabaseHelper;
import com.qihoo360.union.db.DownloadObservable;
import com.qihoo360.union.sdk.UnionManager;
import com.qihoo360.union.service.UnionService;
import com.qihoo360.union.ui.UnionAppListActivity;
import com.qihoo360.union.utils.ImageCache;
import com.qihoo360.union.utils.SysUtil;
import com.qihoo360.union.widget.AppListAdapter;

import adserver.AdServerStub;

import java.lang.reflect.Field;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the host app and Android do for the SDK in the tests and the example: the ad server's stand-in
 * behind the JVM's proxy setting, permissions, a mounted SD card with room, a connected network, an
 * installed app, and bindService served by the real UnionService.
 */
public class Host {
    /**
     * Package given to the fake package manager, so the device has one installed app.
     */
    public static final String INSTALLED_PACKAGE = "org.example.notes";
    /**
     * Started once per JVM and kept; only its request log is cleared at each start.
     */
    public static AdServerStub stub;
    public static Application app;
    public static ServiceController<UnionService> serviceController;
    public static UnionService service;
    public static IBinder binder;
    /**
     * Every service made by start, so later starts can neutralize earlier ones.
     */
    private static final List<UnionService> services = new ArrayList<UnionService>();

    public static void start() throws Exception {
        for (UnionService old : services) {
            // A two-minute timer of an earlier test's service must not release this test's SDK.
            set(old, "activityStatus", 0);
        }
        if (stub == null) {
            stub = new AdServerStub(Paths.get(System.getProperty("basedir", ".."), "stubs"), 0);
            // The JVM's default ProxySelector honours these properties, and HttpClientWrapper
            // routes through it, so every plain HTTP request of the SDK reaches the stub whatever
            // its host.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(stub.port()));
        }
        // Cleared so that received() sees only this test's requests.
        stub.requests.clear();
        // The SDK's singletons would still hold the previous test's application.
        if (DatabaseHelper.instance != null) {
            // The old database is closed before clear drops the last reference to it.
            DatabaseHelper.instance.close();
        }
        // clear writes null into static fields found by exact name; a renamed field makes start
        // fail with NoSuchFieldException.
        clear(UnionManager.class, "instance", "service", "appContext");
        clear(DatabaseHelper.class, "instance", "database");
        clear(DownloadObservable.class, "instance");
        clear(ImageCache.class, "instance");
        clear(SysUtil.class, "cachedDeviceId");

        // Each test gets its own application from Robolectric, so everything below is set up
        // again.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path downloads = Environment.getExternalStorageDirectory().toPath().resolve("360union");
        if (Files.exists(downloads)) {
            // Each test's device starts with no downloaded APK.
            try (Stream<Path> files = Files.walk(downloads)) {
                // Reverse order puts the deepest paths first, so files go before their
                // directories, which File.delete cannot remove while they are not empty.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // Gives the card 100000 blocks, all free and available, so space checks pass.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Connected by default; a test may cut the network with setNetwork(false).
        setNetwork(true);

        PackageInfo installed = new PackageInfo();
        installed.packageName = INSTALLED_PACKAGE;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = INSTALLED_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(installed);

        // create runs onCreate. onBind is then called directly and its binder is registered for
        // the service's component, so the SDK's bindService connects to this same instance.
        serviceController = Robolectric.buildService(UnionService.class).create();
        service = serviceController.get();
        services.add(service);
        binder = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UnionService.class), binder);
    }

    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Both the coarse and the detailed state follow the flag, for the Wi-Fi network type.
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Starts the SDK as a host does and waits until UnionService is connected. */
    public static UnionManager startSdk() throws Exception {
        UnionManager manager = UnionManager.getInstance(app);
        // The field is set when the connection callback runs, which await allows by idling the
        // main looper.
        await(() -> get(UnionManager.class, "service") != null);
        return manager;
    }

    /** Starts the list screen as AppListLauncher does, the SDK being bound, and waits for its rows. */
    public static ActivityController<UnionAppListActivity> openList() throws Exception {
        ActivityController<UnionAppListActivity> controller = Robolectric.buildActivity(UnionAppListActivity.class).setup();
        // The list turns visible once its rows are in.
        View list = controller.get().findViewById(id("qihoo_union_app_lv"));
        await(() -> list.getVisibility() == View.VISIBLE);
        return controller;
    }

    public static int id(String name) {
        // Resolves a view id from its resource name; 0 when there is none.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The adapter of a list screen, under the lazy-load screen's footer too. */
    public static AppListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return (AppListAdapter) (adapter instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    /** The position of the app's row, or -1. */
    public static int position(ListView list, int appId) {
        AppListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares text forms, so an appId stored as Integer, Long or String matches: 102 and
            // "102" both give "102".
            if (String.valueOf(appId).equals(row(list, i).get("appId").toString())) {
                return i;
            }
        }
        return -1;
    }

    public static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) adapter(list).getItem(position);
    }

    /** The row's view as the list shows it. */
    public static View rowView(ListView list, int position) {
        // A null convertView makes a new view each time, showing the row's current data.
        return adapter(list).getView(position, null, list);
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s from now.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every message already posted to the main looper before the condition is
            // checked, so a condition that is true at once still lets pending work run.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping 20 ms per round gives background threads time to progress.
            Thread.sleep(20);
        }
    }

    /** Whether the stand-in got a request whose path starts so. */
    public static boolean received(String pathStart) {
        synchronized (stub.requests) {
            // Each entry is a request line such as GET /union/down.htm; the second word is its
            // path, which is matched by prefix.
            return stub.requests.stream().anyMatch(r -> r.split(" ")[1].startsWith(pathStart));
        }
    }

    /** A static field of a class, or a field of an object. */
    public static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field read with a null receiver; otherwise the field is
            // looked up on the object's own class and not on its superclasses.
            Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            // Reflection failures surface as test failures.
            throw new AssertionError(e);
        }
    }

    public static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        // Only fields declared on the object's runtime class are found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Sets each named static field to null.
     */
    private static void clear(Class<?> owner, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
