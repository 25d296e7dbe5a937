/*
 * Stand-in for the Android host that runs this system app on a phone, played here by Robolectric:
 * it installs APK files from their archives, links the app's data dir where WLCDBHelper opens its
 * database, delivers BOOT_COMPLETED and creates the service that WLCReceiver started. Start it with
 * mvn test -Dtest=DeviceHost -Dapks=DIR; the tests reuse its pieces.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceHost {
    static final String PERF_TAG = "WLC-Perf";
    private static int sNextUid = 10100;

    /** Installs an APK from the archive itself, with a uid, a storageUuid and its size as app bytes. */
    static PackageInfo installApk(File apk, boolean launcherEntry) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
        assertNotNull("Not an APK: " + apk, info);
        ApplicationInfo ai = info.applicationInfo;
        ai.sourceDir = ai.publicSourceDir = apk.getAbsolutePath();
        ai.uid = sNextUid++;
        ai.storageUuid = StorageManager.UUID_DEFAULT;
        shadowOf(pm).installPackage(info);
        if (launcherEntry) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.applicationInfo = ai;
            launcher.activityInfo.packageName = info.packageName;
            launcher.activityInfo.name = info.activities != null ? info.activities[0].name : info.packageName;
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(info.packageName), launcher);
        }
        setAppBytes(info, apk.length());
        return info;
    }

    /** The storage stats the platform reports for an installed package's uid. */
    static void setAppBytes(PackageInfo info, long bytes) {
        StorageStats stats = new StorageStats();
        stats.codeBytes = bytes;
        StorageStatsManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class);
        shadowOf(manager).addStorageStats(StorageManager.UUID_DEFAULT, info.packageName,
                UserHandle.getUserHandleForUid(info.applicationInfo.uid), stats);
    }

    /** WLCDBHelper.DATABASE_PATH is relative to "/" on a phone: link it to the app's data dir. */
    static void linkDataDir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path link = Paths.get("data", "data", app.getPackageName());
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, app.getDataDir().toPath());
    }

    /** Delivers BOOT_COMPLETED and creates the service WLCReceiver started, or returns null. */
    static WLCService boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WLCServiceStart")) {
                t.join();
            }
        }
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : Robolectric.buildService(WLCService.class, started).create().get();
    }

    static HandlerThread handlerThread(WLCService service) throws Exception {
        Field field = WLCService.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        return (HandlerThread) field.get(service);
    }

    /** Runs the main looper's broadcasts, then waits until the service's handler thread is idle. */
    static void idle(WLCService service) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(handlerThread(service).getLooper()).idle();
    }

    /** Boots a build with the given date and waits until the service has handled the boot. */
    static WLCService bootBuild(String buildDate) throws Exception {
        SystemProperties.set("ro.bootimage.build.date.utc", buildDate);
        WLCService service = boot();
        assertNotNull("WLCReceiver started no service", service);
        idle(service);
        return service;
    }

    @Test
    public void start() throws Exception {
        String apks = System.getProperty("apks", "");
        if (apks.isEmpty()) {
            throw new IllegalArgumentException("Give the folder of the APK files: -Dapks=DIR");
        }
        File[] files = Paths.get(System.getProperty("basedir", "")).resolve(apks).toFile()
                .listFiles((dir, name) -> name.endsWith(".apk"));
        assertNotNull("No such folder: " + apks, files);
        Arrays.sort(files);
        List<String> packages = new ArrayList<>();
        for (File apk : files) {
            packages.add(installApk(apk, true).packageName);
        }
        linkDataDir();
        WLCService service = bootBuild(Long.toString(System.currentTimeMillis() / 1000));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PERF_TAG)) {
            System.out.println(item.msg);
        }
        WLCDBHelper db = new WLCDBHelper(service);
        for (String pkg : packages) {
            System.out.println("WLCHGC " + pkg + " [count, initWeight, totalWeight] = " + db.getData(pkg));
        }
    }
}
