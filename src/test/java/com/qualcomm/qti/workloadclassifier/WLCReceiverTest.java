package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WLCReceiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bootStartsServiceThatScansInstalledApps() throws Exception {
        DeviceHost.installApk(TestApks.build(tmp.getRoot(), "com.t.notes", TestApks.app("", ".NotesActivity")), true);
        DeviceHost.linkDataDir();
        SystemProperties.set("ro.bootimage.build.date.utc", "2");
        WLCService service = DeviceHost.boot();
        DeviceHost.idle(service);
        assertEquals(Arrays.asList("perfHint hint=0x1044 pkg=com.t.notes duration=-1 type=0x1000001"), TestApks.hints());
        assertEquals(Arrays.asList(1.0, 0.0, 0.0), new WLCDBHelper(service).getData("com.t.notes"));
    }

    @Test
    public void disabledPropertyStartsNothing() throws Exception {
        SystemProperties.set("vendor.perf.workloadclassifier.enable", "false");
        assertNull(DeviceHost.boot());
    }
}
