/*
 * Stand-in for the device's perf library (com.qualcomm.qti.Performance), which ships with the
 * vendor image and is served by no registry. Properties come from SystemProperties; each hint is
 * logged with its four values instead of being sent to the perf HAL.
 */
package com.qualcomm.qti;

import android.os.SystemProperties;
import android.util.Log;

public class Performance {
    private static final String TAG = "WLC-Perf";

    public String perfGetProp(String name, String def) {
        return SystemProperties.get(name, def);
    }

    public int perfHint(int hint, String pkg, int duration, int type) {
        Log.i(TAG, String.format("perfHint hint=0x%x pkg=%s duration=%d type=0x%x", hint, pkg, duration, type));
        return 0;
    }
}
