/*
 * Stand-in for the platform's per-uid storage query under Robolectric, whose own shadow answers
 * per package only: queryStatsForUid finds the uid's package and hands on to
 * queryStatsForPackage. Registered in robolectric.properties.
 */
package com.qualcomm.qti.workloadclassifier;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.IOException;
import java.util.UUID;

@Implements(StorageStatsManager.class)
public class ShadowUidStorageStatsManager extends ShadowStorageStatsManager {

    @Implementation
    protected StorageStats queryStatsForUid(UUID storageUuid, int uid) throws IOException {
        String[] packages = RuntimeEnvironment.getApplication().getPackageManager().getPackagesForUid(uid);
        if (packages == null || packages.length == 0) {
            throw new IOException("No package for uid " + uid);
        }
        try {
            return queryStatsForPackage(storageUuid, packages[0], UserHandle.getUserHandleForUid(uid));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }
}
