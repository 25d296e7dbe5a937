package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPMTest {
    /** The probe's bootstrap loader holds no framework class on a JVM, so the platform fails it. */
    @Test
    public void failedProbeGivesNoInstance() {
        assertNull(LocalPM.getInstance());
    }
}
