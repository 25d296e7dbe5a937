/*
 * On boot completion, reads a vendor property through Performance.perfGetProp and, when it parses
 * as true, starts WLCService from a new thread named WLCServiceStart. Any other intent is only
 * logged.
 */
package com.qualcomm.qti.workloadclassifier;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualcomm.qti.Performance;

public class WLCReceiver extends BroadcastReceiver {
  private static final String TAG = "WLC-Receiver";

  @Override
  public void onReceive(Context context, Intent intentRef) {
    Performance mPerf = new Performance();

    if (Intent.ACTION_BOOT_COMPLETED.equals(intentRef.getAction())) {
      // parseBoolean is true only for "true" in any letter case. An unset property falls back to
      // "true" and enables startup, while any other value disables it.
      boolean startAtBoot = Boolean.parseBoolean(mPerf.perfGetProp("vendor.perf.workloadclassifier.enable", "true"));

      if (startAtBoot) {
        new Thread(
                new StartRunnable(context),
                "WLCServiceStart"
        ).start();
      }
    } else {
      Log.d(TAG, "Unknown Intent Received");
    }
  }

  private class StartRunnable implements Runnable {
    private Context mContext;

    public StartRunnable(Context context) {
      this.mContext = context;
    }

    @Override
    public void run() {
      ComponentName comp = new ComponentName(this.mContext.getPackageName(), WLCService.class.getName());
      // startService returns null when the component cannot be found, and that case is only logged
      // here.
      ComponentName service = this.mContext.startService((new Intent()).setComponent(comp));
      if (service == null) {
        Log.e(TAG, "Could Not Start Service " + comp.toString());
      }
    }
  }
}
