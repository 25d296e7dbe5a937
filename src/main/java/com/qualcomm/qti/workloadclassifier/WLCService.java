/*
 * Keeps a workload-classification database in step with installed packages by turning broadcasts
 * into messages that one dedicated HandlerThread handles one at a time. onCreate registers the
 * receivers, starts the thread, builds the handler and queues a FULL_SCAN. That scan reruns
 * ApkDataExtractor.ScanAllApps only when the boot image build stamp differs from the one persisted
 * after the last full scan. When the deferred-scan vendor property is true, the scan blocks on a
 * lock and condition until the DEFERRED_SCAN broadcast arrives, and package add and remove
 * broadcasts are ignored until then. Launch broadcasts go to GetAppWeight with the app type they
 * carry.
 */
package com.qualcomm.qti.workloadclassifier;

import android.app.Service;
import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.qualcomm.qti.Performance;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WLCService extends Service {
    private static final String TAG = "WLC-Service";
    private static final String API_LEVEL_PROP_NAME = "ro.board.first_api_level";
    private static final String PERF_MPCTL_PROP = "vendor.mpctl.init.complete";
    private PackageManager pm;
    private ApkDataExtractor apkDataExtractor;
    private String app_name;
    private Handler handler;
    private static int VENDOR_LEVEL = 30;
    public final int FULL_SCAN = 1;
    public final int SCAN_APP = 2;
    public final int LAUNCH_APP = 3;
    private static boolean PerfInitCompleted = false;
    private final int TARGET_INIT_SLEEP_MS = 500;
    public final int T_API_LEVEL = 32;
    public final int TIMEOUT_ITER = 120;
    private Performance mPerfBoost = new Performance();
    private AtomicBoolean mDeferredScanRcv = new AtomicBoolean(false);
    /**
     * Read once at construction. It relies on mPerfBoost already being set by the earlier field
     * initializer, because fields initialize in textual order. Any value other than "true"
     * (case-insensitive) turns deferral off.
     */
    private final boolean mDeferredScanPropStatus = mPerfBoost != null ?
            Boolean.parseBoolean(mPerfBoost.perfGetProp("ro.vendor.qti.set_wlc_deferred_scan", "false"))
                    : false;
    private HandlerThread handlerThread = new HandlerThread("WLCServiceHandlerThread");

    // Package events are only handled once the deferred scan has been received (or when deferral is disabled)
    private boolean getDeferredScanRcv() {
        return mDeferredScanPropStatus ? mDeferredScanRcv.get() : true;
    }

    /**
     * Guards the deferred-scan handshake. The handler thread awaits the condition under this lock,
     * and DeferedScanReceiver sets the flag and signals under it, so a signal cannot slip in
     * between the flag check and the await.
     */
    final Lock mDeferedScanLock = new ReentrantLock();
    final Condition mDeferedScanIntentReceived = mDeferedScanLock.newCondition();
    /**
     * Blocks the caller until the deferred-scan flag is true; here the caller is the handler
     * thread during FULL_SCAN, so every queued message waits behind it. Returns at once when
     * deferral is disabled. The while loop rechecks the flag, which covers spurious wakeups and a
     * broadcast that arrived before the wait began.
     */
    void waitForDeferedScanSignal() throws InterruptedException {
        if (mDeferedScanLock == null) {
            Log.e(TAG, "Lock uninitialized");
            return;
        }
        if (!mDeferredScanPropStatus) {
            Log.d(TAG, "Deferred Scan Disabled");
            return;
        }
        mDeferedScanLock.lock();
        try {
            while (!mDeferredScanRcv.get()) {
                mDeferedScanIntentReceived.await();
            }
        } finally {
            mDeferedScanLock.unlock();
        }
        Log.d(TAG , DEFERRED_SCAN_INTENT +"waitForDeferedScanSignal Over");
    }

    /**
     * REMOVE_APP shares the handler's what-code space with FULL_SCAN, SCAN_APP and LAUNCH_APP (0
     * to 3). ADD_APP is only passed to ScanApp as an action, so its value of 1 does not clash with
     * FULL_SCAN.
     */
    static class WLCServiceAction {
        static final int REMOVE_APP = 0;
        static final int ADD_APP = 1;
    }

    public WLCService() {
    }

    /**
     * Started-only service: binding is refused by returning null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    void initHandlerCallback(HandlerThread mHandlerThread) {

        // Read each time the handler is built, and a missing property gives 30. A non-numeric
        // value throws, and onCreate catches that before the FULL_SCAN and the package receivers
        // are set up.
        VENDOR_LEVEL =  Integer.parseInt(SystemProperties.get(API_LEVEL_PROP_NAME, "30"));

        handler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // On newer vendor levels, wait for perf HAL init before doing any work
                if(VENDOR_LEVEL >= T_API_LEVEL && !PerfInitCompleted) {
                    int iter;
                    // Polls the mpctl init property every 500 ms for up to 120 tries, about 60
                    // seconds in all. The polling runs on the handler thread, so later messages
                    // queue behind the wait.
                    for(iter = 0;
                        (Integer.parseInt(SystemProperties.get(PERF_MPCTL_PROP, "0")) == 0 &&
                                iter < TIMEOUT_ITER);iter++) {
                        Log.e(TAG, "Waiting For perf mpctl Init Completion");
                        try {
                            Thread.sleep(TARGET_INIT_SLEEP_MS);
                        } catch (Exception e) {
                            Log.e(TAG, "Sleep Exception " + e);
                        }
                    }
                    // On timeout the current message is dropped and PerfInitCompleted stays false,
                    // so the next message repeats the whole wait.
                    if(iter >= TIMEOUT_ITER) {
                        Log.e(TAG, "Perf Hal Init Incomplete");
                        return;
                    }
                    // The field is static, so once it is set the check is skipped for the rest of
                    // the process, across service instances.
                    PerfInitCompleted = true;
                    Log.d(TAG, "perf mpctl Init Completed");
                }
                switch (msg.what) {
                    case WLCServiceAction.REMOVE_APP:
                        app_name = (String) msg.obj;
                        apkDataExtractor.ScanApp(pm, app_name, WLCServiceAction.REMOVE_APP);
                        break;

                    case FULL_SCAN:
                        // The persisted stamp is written only after ScanAllApps returns. A scan
                        // that throws therefore leaves the old stamp, and the scan is tried again
                        // on the next start.
                        String build_stat = SystemProperties.get("ro.bootimage.build.date.utc","");
                        String prev_build_stat = SystemProperties.get("persist.vendor.build.date.utc","");
                        if (!build_stat.equals(prev_build_stat)) {
                            try {
                                waitForDeferedScanSignal();
                                apkDataExtractor.ScanAllApps(pm);
                                SystemProperties.set("persist.vendor.build.date.utc",build_stat);
                            } catch (Exception e) {
                                Log.e(TAG, "SystemProperties.set (persist.vendor.build.date.utc): Exception = " + e);
                            }
                        } else {
                            // With an unchanged build no scan is needed, so the flag is set
                            // directly and package events pass without waiting for the broadcast.
                            // No thread is waiting at this point, so no signal is sent.
                            mDeferredScanRcv.set(true);
                        }
                        break;
                    case SCAN_APP:
                        app_name = (String) msg.obj;
                        apkDataExtractor.ScanApp(pm, app_name,WLCServiceAction.ADD_APP);
                        break;
                    case LAUNCH_APP:
                        app_name = (String) msg.obj;
                        int app_typ = msg.arg1;
                        apkDataExtractor.GetAppWeight(pm, app_name,app_typ);
                        break;
                    default:
                        Log.d(TAG, "unknown message");
                }
            }
        };
    }
    /**
     * Registered without a handler, so onReceive runs on the main thread. It sets the flag and
     * signals under the lock; signal wakes one waiter, which is enough because only the handler
     * thread waits.
     */
    public  class DeferedScanReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mDeferedScanLock != null &&
                        DEFERRED_SCAN_INTENT.equals(intent.getAction())) {
                    mDeferedScanLock.lock();
                    try {
                        Log.d(TAG,DEFERRED_SCAN_INTENT + "received in DeferedScanReceiver");
                        mDeferredScanRcv.set(true);
                        mDeferedScanIntentReceived.signal();
                    } finally {
                        mDeferedScanLock.unlock();
                    }
                }
            }
    }
    final String DEFERRED_SCAN_INTENT = "com.qualcomm.qti.workloadclassifier.DEFERRED_SCAN";
    DeferedScanReceiver mDeferredScanner = new DeferedScanReceiver();

    IntentFilter mDefferedScanIntent = new IntentFilter(DEFERRED_SCAN_INTENT);

    public class LaunchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without PKG_NAME are ignored, and a missing APP_TYP defaults to 0 before
            // being passed in arg1.
            if (LAUNCH_INTENT.equals(intent.getAction())) {
                String package_name = intent.getStringExtra("PKG_NAME");
                int app_typ = intent.getIntExtra("APP_TYP",0);
                Message msg = new Message();
                if (package_name != null) {
                    msg.what = LAUNCH_APP;
                    msg.obj = package_name;
                    msg.arg1 = app_typ;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    final String LAUNCH_INTENT = "com.qualcomm.qti.workloadclassifier.APP_LAUNCH";
    IntentFilter mLaunchIntent = new IntentFilter(LAUNCH_INTENT);
    LaunchReceiver mLaunchedAppScanner = new LaunchReceiver();

    private BroadcastReceiver mPackageAddedReceiver;
    private BroadcastReceiver mPackageRemovedReceiver;

    /**
     * The receiver is kept in a field so that onDestroy can unregister it. The filter needs the
     * "package" data scheme because package broadcasts carry the name as a package: URI.
     */
    private void runOnPackageAdded() {
        mPackageAddedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Events that arrive before the deferred scan is received are dropped, not queued.
                // The package name is the URI's scheme-specific part.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && getDeferredScanRcv()) {
                    String  package_name = intent.getData().getSchemeSpecificPart();
                    Message msg = new Message();
                    msg.what = SCAN_APP;
                    msg.obj = package_name;
                    handler.sendMessage(msg);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        registerReceiver(mPackageAddedReceiver, intentFilter);
    }

    private void runOnPackageRemoved(){
        mPackageRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The same gating as for added packages applies, so a removal seen before the
                // deferred scan is not applied to the database.
                if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && getDeferredScanRcv()) {
                    String package_name = intent.getData().getSchemeSpecificPart();
                    Message msg = new Message();
                    msg.what = WLCServiceAction.REMOVE_APP;
                    msg.obj = package_name;
                    handler.sendMessage(msg);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(mPackageRemovedReceiver, intentFilter);
    }

    /**
     * Queues the given code for the handler thread, so the full scan runs off the main thread.
     */
    private void onBootCompleted(int bootMsg) {
        Message msg = new Message();
        msg.what = bootMsg;
        handler.sendMessage(msg);
    }


    @Override
    public void onCreate() {
        // Field initializers have already set these, so both receivers are registered here, before
        // the handler thread is started.
        if(mDeferredScanner != null && mDefferedScanIntent != null) {
            registerReceiver(mDeferredScanner, mDefferedScanIntent);
        }
        if(mLaunchedAppScanner != null && mLaunchIntent != null) {
            registerReceiver(mLaunchedAppScanner, mLaunchIntent);
        }
        pm = getPackageManager();
        apkDataExtractor = new ApkDataExtractor();
        apkDataExtractor.mWLCdb = new WLCDBHelper(this);
        apkDataExtractor.mStorageStatsManager =(StorageStatsManager)getSystemService(Context.STORAGE_STATS_SERVICE);
            // The thread must be started before initHandlerCallback, because the Handler takes its
            // Looper. FULL_SCAN is queued before the package receivers are registered, so it is
            // first in the queue.
            try {
                this.handlerThread.start();
                initHandlerCallback(this.handlerThread);
                onBootCompleted(FULL_SCAN);
                runOnPackageAdded();
                runOnPackageRemoved();
            } catch (Exception e) {
                Log.e(TAG, "Error in Starting Handler Thread" + e);
            }
    }

    @Override
    public void onDestroy() {
        if (mDeferredScanner != null) {
            unregisterReceiver(mDeferredScanner);
        }
        if (mLaunchedAppScanner != null) {
            unregisterReceiver(mLaunchedAppScanner);
        }
        // This null check matters: the package receivers stay null when onCreate threw before
        // registering them.
        if (mPackageAddedReceiver != null) {
            unregisterReceiver(mPackageAddedReceiver);
        }
        if (mPackageRemovedReceiver != null) {
            unregisterReceiver(mPackageRemovedReceiver);
        }
        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper stops.
        if (this.handlerThread.isAlive()) {
            this.handlerThread.quitSafely();
        }
    }
}
