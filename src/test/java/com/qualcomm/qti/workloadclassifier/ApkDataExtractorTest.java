/*
 * Checks APK feature extraction and weighting on real archives that TestApks builds. It covers
 * full scans at boot through DeviceHost, a reflective call of the private queryApkInfo on one
 * package, and the weight formulas and weight buckets called on a bare extractor. Results are read
 * from the perf hints logged as text, which TestApks.hints returns, and from WLCDBHelper rows.
 * setUp links the data dir before every test so that any database opened lands in the app's data
 * dir.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ApkDataExtractorTest {
    /**
     * Meta-data that goes inside the application element; it alone earns com.t.gms the same type
     * as the engine app and sets FLAG_GMS_GAME in the queryApkInfo test.
     */
    private static final String GMS_GAMES = "<meta-data android:name=\"com.google.android.gms.games.APP_ID\" android:value=\"1\" />";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        DeviceHost.linkDataDir();
    }

    private File apk(String pkg, String manifestBody, String... entries) throws Exception {
        return TestApks.build(tmp.getRoot(), pkg, manifestBody, entries);
    }

    private void install(String pkg, String manifestBody, String... entries) throws Exception {
        DeviceHost.installApk(apk(pkg, manifestBody, entries), true);
    }

    /** Each hinted package's type, at most one hint a package. */
    private static Map<String, String> types() {
        Map<String, String> types = new TreeMap<>();
        for (String hint : TestApks.hints()) {
            // A hint such as "perfHint hint=0x1044 pkg=com.t.app duration=-1 type=0x1000001"
            // splits on spaces and '=' into nine words: the package is at index 4, the duration at
            // 6 and the type at 8.
            String[] words = hint.split("[ =]");
            // Map.put returns the previous value, so a non-null return means a second hint for one
            // package and fails the test.
            assertEquals("one hint an app: " + hint, null, types.put(words[4], words[8]));
        }
        return types;
    }

    @Test
    public void fullScanClassifiesEachLaunchableApp() throws Exception {
        // Three routes lead to the same type 0x1000002: a Unity library entry, appCategory game
        // and the GMS games meta-data.
        install("com.t.engine", TestApks.app("", ".MainActivity"), "lib/arm64-v8a/libunity.so");
        install("com.t.category", TestApks.app("android:appCategory=\"game\"", ".MainActivity"));
        install("com.t.gms", TestApks.app("", ".MainActivity", GMS_GAMES));
        install("com.t.notes", TestApks.app("", ".MainActivity"));
        install("com.t.web", TestApks.app("", ".MainActivity"), "assets/chromium_resources.pak");
        // It has the same Unity library as com.t.engine, but its BenchActivity makes it 0x1000001,
        // like the plain notes app.
        install("com.t.speed", TestApks.app("", ".BenchActivity"), "lib/arm64-v8a/libunity.so");
        // Installed without a launcher entry, so it is absent from expected and must get no
        // database row.
        DeviceHost.installApk(apk("com.t.hidden", TestApks.app("", ".MainActivity")), false);
        Map<String, String> expected = new TreeMap<>();
        expected.put("com.t.engine", "0x1000002");
        expected.put("com.t.category", "0x1000002");
        expected.put("com.t.gms", "0x1000002");
        expected.put("com.t.notes", "0x1000001");
        expected.put("com.t.web", "0x1000003");
        expected.put("com.t.speed", "0x1000001");
        // The persisted build date is empty in a fresh test, so any boot date differs from it and
        // the boot runs a full scan.
        DeviceHost.bootBuild("10");
        assertEquals(expected, types());
        WLCDBHelper db = new WLCDBHelper(RuntimeEnvironment.getApplication());
        for (String pkg : expected.keySet()) {
            assertEquals(pkg, true, db.containsData(pkg));
        }
        assertEquals(false, db.containsData("com.t.hidden"));
    }

    @Test
    public void engineBitsThreadSplitAndAffinity() throws Exception {
        // With engine info on, the expected types carry one more bit over 0x1000002: 0x40 for the
        // Unity library and 0x80 for the Unreal one.
        SystemProperties.set("ro.vendor.qti.wlc_enable_engine_info", "true");
        SystemProperties.set("ro.vendor.qti.set_wlc_thread_count", "3");
        SystemProperties.set("ro.vendor.qti.set_wlc_affinity", "true");
        install("com.t.unity", TestApks.app("", ".MainActivity"), "lib/arm64-v8a/libunity.so");
        install("com.t.unreal", TestApks.app("", ".MainActivity"), "lib/arm64-v8a/libUE4.so");
        Map<String, String> expected = new TreeMap<>();
        expected.put("com.t.unity", "0x1000042");
        expected.put("com.t.unreal", "0x1000082");
        // Six plain apps plus two engine apps make eight packages, more than the thread count of
        // 3; types() still fails if any package is hinted twice.
        for (int i = 0; i < 6; i++) {
            install("com.t.app" + i, TestApks.app("", ".MainActivity"));
            expected.put("com.t.app" + i, "0x1000001");
        }
        WLCService service = DeviceHost.bootBuild("11");
        assertEquals(expected, types());
        WLCDBHelper db = new WLCDBHelper(RuntimeEnvironment.getApplication());
        for (String pkg : expected.keySet()) {
            // Every scanned row is count 1 with initWeight and totalWeight at 0.
            assertEquals(pkg, Arrays.asList(1.0, 0.0, 0.0), db.getData(pkg));
        }
        // The handler thread keeps the name wlc_thread_p, and with the affinity property on it may
        // run only on CPU 0.
        assertEquals("wlc_thread_p", DeviceHost.handlerThread(service).getName());
        assertEquals("0", cpusAllowed("wlc_thread_p"));
    }

    /** The CPUs a thread of this process may run on, found by its native name. */
    private static String cpusAllowed(String threadName) throws Exception {
        // Linux lists each thread of the process under /proc/self/task, and its comm file holds
        // the thread name cut to 15 characters, so longer names would never match.
        for (File task : new File("/proc/self/task").listFiles()) {
            if (Files.readString(new File(task, "comm").toPath()).trim().equals(threadName)) {
                for (String line : Files.readAllLines(new File(task, "status").toPath())) {
                    // The status line reads like "Cpus_allowed_list:\t0-7", and the trimmed part
                    // after the colon is the CPU list.
                    if (line.startsWith("Cpus_allowed_list:")) {
                        return line.substring("Cpus_allowed_list:".length()).trim();
                    }
                }
            }
        }
        // This is null when no thread has the name, which fails the caller's comparison with "0".
        return null;
    }

    @Test
    public void apkEntriesPermissionsFeaturesAndWordsFillApkInfo() throws Exception {
        String pkg = "com.t.racing.money";
        // Entry sizes use the path:bytes form: libraries of 2 MiB and 1 MiB, assets of 1024 and
        // 2048 bytes, and one raw resource of 512 bytes.
        install(pkg, "<uses-permission android:name=\"android.permission.READ_CALENDAR\" />"
                + "<uses-permission android:name=\"android.permission.SET_WALLPAPER\" />"
                + "<uses-permission android:name=\"com.android.browser.permission.READ_HISTORY_BOOKMARKS\" />"
                + "<uses-feature android:name=\"android.hardware.camera\" />"
                + "<uses-feature android:name=\"android.hardware.touchscreen.multitouch\" />"
                + "<uses-feature android:glEsVersion=\"0x00030000\" />"
                + TestApks.app("", ".MainActivity", GMS_GAMES),
                "lib/arm64-v8a/libunity.so:2097152", "lib/arm64-v8a/libfmod.so:1048576",
                "assets/puzzle_gamegame.png:1024", "assets/theme.mp3:2048", "res/raw/guide.jpg:512");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA loads the application meta-data, where the GMS games entry is read.
        ApplicationInfo aInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        // Robolectric's archive parser leaves out the isGame and largeHeap manifest flags
        aInfo.flags |= ApplicationInfo.FLAG_IS_GAME | ApplicationInfo.FLAG_LARGE_HEAP;
        ApkInfo info = new ApkInfo();
        // queryApkInfo is private, so it is reached by reflection; Method.invoke boxes its int
        // result, so 2 is compared as an Integer.
        Method query = ApkDataExtractor.class.getDeclaredMethod("queryApkInfo",
                PackageManager.class, ApplicationInfo.class, ApkInfo.class);
        query.setAccessible(true);
        assertEquals(2, query.invoke(new ApkDataExtractor(), pm, aInfo, info));

        // Sizes are in MiB: 2097152 plus 1048576 bytes gives a libSize of 3, and 1024 plus 2048
        // asset bytes gives 3072/1048576.
        assertEquals(Arrays.asList(2f, 3f, 2f, 3072f / (1 << 20), 1f, 512f / (1 << 20)),
                Arrays.asList(info.libCount, info.libSize, info.assetCount, info.assetSize, info.resCount, info.resSize));
        assertEquals("{jpg=512, png=1024, mp3=2048, html=0, swf=0}", info.fileTypeSize.toString());
        assertEquals(ApkInfo.FLAG_LIB_UNITY | ApkInfo.FLAG_LIB_FMOD, info.libFlag);
        assertEquals(ApkInfo.FLAG_PERM_READ_CALENDAR | ApkInfo.FLAG_PERM_SET_WALLPAPER
                | ApkInfo.FLAG_PERM_READ_HISTORY_BOOKMARKS, info.permissionsFlag);
        // The bits come from the GMS meta-data, the two application flags forced above, the two
        // uses-feature names, and glEsVersion 0x00030000, the manifest form for OpenGL ES 3.0.
        assertEquals(ApkInfo.FLAG_GMS_GAME | ApkInfo.FLAG_IS_GAME | ApkInfo.FLAG_LARGE_HEAP | ApkInfo.FLAG_CAMERA
                | ApkInfo.FLAG_MULTITOUCH | ApkInfo.FLAG_GLES_V3, info.featureFlag);
        assertEquals(1, info.activityCnt);
        // matches do not overlap; file words and activity and package-name words count apart
        assertEquals("{adventur=0, puzzle=1, racing=0, game=2}", info.gameWordFile.toString());
        // guide comes from res/raw/guide.jpg.
        assertEquals(1, (int) info.appWordFile.get("guide"));
        assertEquals("{adventur=0, puzzle=0, racing=2, game=0}", info.gameWordActivity.toString());
        assertEquals(2, (int) info.appWordActivity.get("money"));
    }

    @Test
    public void weightFormulasGuardOverflow() {
        ApkDataExtractor extractor = new ApkDataExtractor();
        assertEquals(6.8, extractor.calculateGameWeight(800, 1200, 100, 120, 25), 1e-9);
        // libraries weigh alike for games and apps: 25 of them and 120 MiB give 0.8
        assertEquals(150.8, extractor.calculateAppWeight(100, 40, 10, 120, 25), 1e-9);
        assertEquals(6.8, extractor.calculateWeight(800, 1200, 100, 120, 25, ApkDataExtractor.GAME), 1e-9);
        assertEquals(3.5, extractor.safeAdd(1.5, 2.0), 0);
        // Two MAX_VALUE operands would overflow to infinity; safeAdd gives 0.0 instead.
        assertEquals(0.0, extractor.safeAdd(Double.MAX_VALUE, Double.MAX_VALUE), 0);
    }

    @Test
    public void weightBucketsFollowTheThresholds() {
        ApkDataExtractor extractor = new ApkDataExtractor();
        // Weight 0.5 sends no hint, so only three game names appear below: 1.0 and 6.0 in bucket
        // 1, and 6.5 in bucket 2.
        for (double g : new double[] {0.5, 1.0, 6.0, 6.5}) {
            extractor.sendWeightInfo("game" + g, g, ApkDataExtractor.GAME, 1, 0);
        }
        // Each row holds the fourth argument, the weight and the fifth argument. Weight 5 is
        // hinted with 0 and 0.3 but not with 1 and 0.3; with 1 and 0, weights 10 and 99.9 land in
        // bucket 1, 100 in bucket 2 and 300 in bucket 3.
        double[][] apps = {{0, 5, 0.3}, {1, 5, 0.3}, {1, 10, 0}, {1, 99.9, 0}, {1, 100, 0}, {1, 300, 0}};
        for (double[] a : apps) {
            // Concatenating a double prints a decimal point, so names read like app1.0/99.9.
            extractor.sendWeightInfo("app" + a[0] + "/" + a[1], a[1], 1, a[0], a[2]);
        }
        List<String> buckets = new ArrayList<>();
        for (String hint : TestApks.hints()) {
            String[] words = hint.split("[ =]");
            // The bucket travels as the hint's duration value, at index 6.
            buckets.add(words[4] + ":" + words[6]);
        }
        assertEquals(Arrays.asList("game1.0:1", "game6.0:1", "game6.5:2", "app0.0/5.0:1", "app1.0/10.0:1",
                "app1.0/99.9:1", "app1.0/100.0:2", "app1.0/300.0:3"), buckets);
    }
}
