/*
 * Walks one row of the service database through insert, read, update and delete, with getData
 * giving count, initWeight and totalWeight in that order.
 */
package com.qualcomm.qti.workloadclassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WLCDBHelperTest {
    @Test
    public void rowsAreInsertedReadUpdatedAndDeleted() throws Exception {
        // Links data/data first so the helper's database path exists.
        DeviceHost.linkDataDir();
        WLCDBHelper db = new WLCDBHelper(RuntimeEnvironment.getApplication());
        // A package with no row reads as three -1.0 values.
        assertEquals(Arrays.asList(-1.0, -1.0, -1.0), db.getData("com.t.a"));
        assertFalse(db.containsData("com.t.a"));

        assertTrue(db.insertData("com.t.a", 0.0, 0.8, 0.0));
        assertTrue(db.containsData("com.t.a"));
        assertEquals(Arrays.asList(0.0, 0.8, 0.0), db.getData("com.t.a"));

        // updateData sets count and totalWeight and leaves initWeight at 0.8.
        assertTrue(db.updateData("com.t.a", 3.0, 42.5));
        assertEquals(Arrays.asList(3.0, 0.8, 42.5), db.getData("com.t.a"));

        assertEquals(1, (int) db.deleteData("com.t.a"));
        assertFalse(db.containsData("com.t.a"));
        // deleteData returns the number of rows removed, so a second delete gives 0.
        assertEquals(0, (int) db.deleteData("com.t.a"));
    }
}
