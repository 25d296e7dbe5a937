/*
 * Checks that BOOT_COMPLETED delivered to WLCReceiver starts WLCService unless the enable property
 * is false.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WLCReceiverTest {
    @Before
    public void setUp() throws Exception {
        DeviceHost.linkDataDir();
    }

    @Test
    public void bootCompletedStartsTheService() throws Exception {
        // With the property unset, the receiver starts the service.
        assertNotNull(DeviceHost.boot());
    }

    @Test
    public void disabledPropertyStartsNothing() throws Exception {
        // Set before boot, so boot finds no started service and returns null.
        SystemProperties.set("vendor.perf.workloadclassifier.enable", "false");
        assertNull(DeviceHost.boot());
    }
}
