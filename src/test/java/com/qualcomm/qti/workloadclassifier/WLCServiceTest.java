/*
 * Drives WLCService end to end: installs test APKs, boots through DeviceHost, sends package,
 * launch and deferred-scan broadcasts, then checks the logged hints, the WLCDBHelper rows and the
 * persisted build date. Broadcasts reach the receivers on the main looper and the work finishes on
 * the handler thread, so send idles both before any check. A boot scans only when the boot image
 * date differs from persist.vendor.build.date.utc, which the scan then stores.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WLCServiceTest {
    /**
     * Action of the launch broadcast, whose extras are PKG_NAME and APP_TYP.
     */
    private static final String LAUNCH = "com.qualcomm.qti.workloadclassifier.APP_LAUNCH";
    /**
     * Action that releases a scan held back by ro.vendor.qti.set_wlc_deferred_scan.
     */
    private static final String DEFERRED_SCAN = "com.qualcomm.qti.workloadclassifier.DEFERRED_SCAN";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DeviceHost.linkDataDir();
    }

    private PackageInfo install(String pkg) throws Exception {
        return DeviceHost.installApk(TestApks.build(tmp.getRoot(), pkg, TestApks.app("", ".MainActivity")), true);
    }

    /**
     * The main looper runs first because registered receivers run there; idling the handler looper
     * after it finishes the work they handed over.
     */
    private void send(WLCService service, Intent intent) throws Exception {
        app.sendBroadcast(intent);
        DeviceHost.idle(service);
    }

    /**
     * The tests below use type 1 for an app and type 2 for a game.
     */
    private Intent launch(String pkg, int type) {
        return new Intent(LAUNCH).putExtra("PKG_NAME", pkg).putExtra("APP_TYP", type);
    }

    @Test
    public void changedBuildDateScansAndStoresIt() throws Exception {
        install("com.t.app");
        WLCService service = DeviceHost.bootBuild("200");
        assertEquals(Arrays.asList("perfHint hint=0x1044 pkg=com.t.app duration=-1 type=0x1000001"), TestApks.hints());
        assertEquals(Arrays.asList(1.0, 0.0, 0.0), new WLCDBHelper(service).getData("com.t.app"));
        assertEquals("200", SystemProperties.get("persist.vendor.build.date.utc"));
    }

    @Test
    public void unchangedBuildDateScansNothing() throws Exception {
        install("com.t.app");
        SystemProperties.set("persist.vendor.build.date.utc", "200");
        // The persisted date equals the boot date, so no scan runs and no row is written.
        WLCService service = DeviceHost.bootBuild("200");
        assertEquals(Collections.emptyList(), TestApks.hints());
        assertFalse(new WLCDBHelper(service).containsData("com.t.app"));
    }

    @Test
    public void addedPackageIsClassifiedAndStoredAndUnknownOneWritesNothing() throws Exception {
        SystemProperties.set("persist.vendor.build.date.utc", "200");
        WLCService service = DeviceHost.bootBuild("200");
        install("com.t.added");
        // Installed after boot, so only the ADDED broadcast can classify it.
        send(service, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.t.added")));
        assertEquals(Arrays.asList("perfHint hint=0x1044 pkg=com.t.added duration=-1 type=0x1000001"), TestApks.hints());
        WLCDBHelper db = new WLCDBHelper(service);
        assertEquals(Arrays.asList(1.0, 0.0, 0.0), db.getData("com.t.added"));

        // com.t.unknown was never installed, so the broadcast adds no row and no second hint.
        send(service, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.t.unknown")));
        assertFalse(db.containsData("com.t.unknown"));
        assertEquals(1, TestApks.hints().size());
    }

    @Test
    public void removedPackageSendsTypeZeroAndDropsItsRow() throws Exception {
        install("com.t.gone");
        WLCService service = DeviceHost.bootBuild("300");
        send(service, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.t.gone")));
        // Index 0 is the boot scan's hint for the same package; index 1 is the removal, with type
        // 0x0.
        assertEquals("perfHint hint=0x1044 pkg=com.t.gone duration=-1 type=0x0", TestApks.hints().get(1));
        assertFalse(new WLCDBHelper(service).containsData("com.t.gone"));
    }

    @Test
    public void launchWeighsStorageAndFollowsTheCadence() throws Exception {
        PackageInfo info = install("com.t.heavy");
        WLCService service = DeviceHost.bootBuild("400");
        WLCDBHelper db = new WLCDBHelper(service);
        DeviceHost.setAppBytes(info, 150L << 20);
        send(service, launch("com.t.heavy", 1));
        // Launch hints use 0x1045 with type 0x0 and carry the weight bucket as duration: 2 for
        // weight 150.
        assertEquals("perfHint hint=0x1045 pkg=com.t.heavy duration=2 type=0x0", TestApks.hints().get(1));
        // Count goes from the scan's 1 to 2, and totalWeight is the 150 MiB set above.
        assertEquals(Arrays.asList(2.0, 0.0, 150.0), db.getData("com.t.heavy"));

        // counts 4..49 only count
        db.updateData("com.t.heavy", 4.0, 1.0);
        // Count 4 becomes 5, totalWeight stays at 1.0 and no hint is added.
        send(service, launch("com.t.heavy", 1));
        assertEquals(Arrays.asList(5.0, 0.0, 1.0), db.getData("com.t.heavy"));
        assertEquals(2, TestApks.hints().size());

        // at 50 the weight is computed again, as on a first launch
        db.updateData("com.t.heavy", 50.0, 1.0);
        send(service, launch("com.t.heavy", 1));
        // Count restarts at 1, not 51, and a third hint is sent.
        assertEquals(Arrays.asList(1.0, 0.0, 150.0), db.getData("com.t.heavy"));
        assertEquals(3, TestApks.hints().size());
    }

    @Test
    public void gameFirstLaunchOnlyCountsThenWeighs() throws Exception {
        PackageInfo info = install("com.t.game");
        WLCService service = DeviceHost.bootBuild("500");
        WLCDBHelper db = new WLCDBHelper(service);
        // Count 0 makes the next launch this game's first.
        db.updateData("com.t.game", 0.0, 0.0);
        DeviceHost.setAppBytes(info, 3500L << 20);
        send(service, launch("com.t.game", 2));
        // The first game launch only raises count to 1 and adds no hint beyond the boot scan's.
        assertEquals(Arrays.asList(1.0, 0.0, 0.0), db.getData("com.t.game"));
        assertEquals(1, TestApks.hints().size());

        send(service, launch("com.t.game", 2));
        // The second launch weighs 3500 MiB as 7.0 and sends it with duration 2.
        assertEquals("perfHint hint=0x1045 pkg=com.t.game duration=2 type=0x0", TestApks.hints().get(1));
        assertEquals(Arrays.asList(2.0, 0.0, 7.0), db.getData("com.t.game"));
    }

    @Test
    public void deferredScanWaitsForItsBroadcastAndPackageEventsBeforeItAreIgnored() throws Exception {
        install("com.t.late");
        SystemProperties.set("ro.vendor.qti.set_wlc_deferred_scan", "true");
        SystemProperties.set("ro.bootimage.build.date.utc", "600");
        // boot is used rather than bootBuild, so the test does not idle the handler thread, which
        // blocks until DEFERRED_SCAN arrives.
        WLCService service = DeviceHost.boot();
        // Sent before the signal; the single hint after the signal shows that this broadcast
        // produced none.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.t.late")));
        shadowOf(Looper.getMainLooper()).idle();
        // Reaching the wait proves the empty checks below are not just early.
        waitUntilBlockedIn(service, "waitForDeferedScanSignal");
        assertEquals(Collections.emptyList(), TestApks.hints());
        assertEquals("", SystemProperties.get("persist.vendor.build.date.utc"));

        // The signal releases the scan, which hints com.t.late once and stores the boot date 600.
        send(service, new Intent(DEFERRED_SCAN));
        assertEquals(Arrays.asList("perfHint hint=0x1044 pkg=com.t.late duration=-1 type=0x1000001"), TestApks.hints());
        assertEquals("600", SystemProperties.get("persist.vendor.build.date.utc"));
    }

    /** Waits, bounded, until the service's handler thread blocks inside the given method. */
    private static void waitUntilBlockedIn(WLCService service, String method) throws Exception {
        Thread thread = DeviceHost.handlerThread(service);
        // Polls every 10 ms for up to 10 seconds.
        for (long deadline = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < deadline; ) {
            Thread.State state = thread.getState();
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The state and the stack are read at different moments, so a frame seen while the
                // thread is running does not count and the loop tries again.
                if (frame.getMethodName().equals(method)
                        && (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The handler thread did not block in " + method);
    }

    @Test
    public void newerVendorLevelWaitsForPerfInit() throws Exception {
        install("com.t.app");
        SystemProperties.set("ro.board.first_api_level", "33");
        SystemProperties.set("vendor.mpctl.init.complete", "0");
        SystemProperties.set("ro.bootimage.build.date.utc", "800");
        WLCService service = DeviceHost.boot();
        // First API level 33 with vendor.mpctl.init.complete at 0 holds the boot work inside
        // handleMessage.
        waitUntilBlockedIn(service, "handleMessage");
        assertEquals(Collections.emptyList(), TestApks.hints());

        // Once the property reads 1, idling lets the scan finish and send its hint.
        SystemProperties.set("vendor.mpctl.init.complete", "1");
        DeviceHost.idle(service);
        assertEquals(Arrays.asList("perfHint hint=0x1044 pkg=com.t.app duration=-1 type=0x1000001"), TestApks.hints());
    }

    @Test
    public void destroyUnregistersReceiversAndQuitsTheHandlerThread() throws Exception {
        SystemProperties.set("persist.vendor.build.date.utc", "700");
        WLCService service = DeviceHost.bootBuild("700");
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(LAUNCH)));
        service.onDestroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(LAUNCH)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DEFERRED_SCAN)));
        Thread handlerThread = DeviceHost.handlerThread(service);
        // The handler thread must end after onDestroy; join waits up to 10 seconds before the
        // check.
        handlerThread.join(10_000);
        assertFalse(handlerThread.isAlive());
    }
}
