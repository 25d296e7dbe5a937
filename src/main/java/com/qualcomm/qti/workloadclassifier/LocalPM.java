/*
 * Lists installed applications by calling the platform package service directly over Binder,
 * building the request parcel by hand instead of using a generated proxy. A static initializer
 * uses reflection to check that the needed hidden classes and members exist, and it adopts the
 * platform's own transaction code. getInstance then returns a cached wrapper around the "package"
 * service, or null if that check failed or the service is absent. getInstalledApps sends the
 * request and turns a null reply or a remote failure into an empty list.
 */
package com.qualcomm.qti.workloadclassifier;

import android.content.pm.ApplicationInfo;
import android.content.pm.ParceledListSlice;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class LocalPM{
    private static final String TAG = "WLC-LocalPM";
    private IBinder mRemote;
    private static LocalPM sInstance;
    /**
     * Default code, replaced in the static block by the platform's
     * TRANSACTION_getInstalledApplications value when the two differ.
     */
    private static int TRANSACTION_queryInstalledApps = 39;
    private static final String DESCRIPTOR = "android.content.pm.IPackageManager";
    /**
     * Cleared when any reflective lookup throws, after which getInstance always returns null.
     */
    private static boolean IS_COMPATIBLE = true;

    static {
        try {
            Class<?> clz = Class.forName("android.os.ServiceManager", true, null);
            clz.getMethod("getService", String.class);

            clz = Class.forName("android.content.pm.ParceledListSlice", true, null);
            clz.getMethod("getList");
            clz.getField("CREATOR");

            clz = Class.forName("android.content.pm.IPackageManager$Stub", true,
                    null);
            Field f = clz
                    .getDeclaredField("TRANSACTION_getInstalledApplications");
            f.setAccessible(true);
            int platformTransaction = f.getInt(clz);
            if(platformTransaction != TRANSACTION_queryInstalledApps){
                Log.i(TAG, "using platform defined code");
                TRANSACTION_queryInstalledApps = platformTransaction;
            }
        } catch (Exception e) {
            Log.e(TAG, "LocalPM err: "+ e.getMessage());
            IS_COMPATIBLE = false;
        }
    }

    private LocalPM(IBinder remote){
        mRemote = remote;
    }

    public static LocalPM getInstance(){
        if(!IS_COMPATIBLE){
            return null;
        }

        if(sInstance != null){
            return sInstance;
        }

        IBinder remote = ServiceManager.getService("package");

        // Only a non-null binder is cached, so a missing service is looked up again on the next
        // call.
        if(remote != null){
            sInstance = new LocalPM(remote);
            return sInstance;
        }else{
            return null;
        }
    }

    private ParceledListSlice queryInstalledApps(long flags, int userId)
            throws RemoteException
    {
        Parcel data = Parcel.obtain(mRemote);
        Parcel reply = Parcel.obtain();
        try {
            // The write order must match the service's expected arguments: interface token, then
            // 64-bit flags, then user id.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeLong(flags);
            data.writeInt(userId);
            mRemote.transact(TRANSACTION_queryInstalledApps, data, reply, 0);
            // Rethrows any exception the service wrote into the reply before the result is read.
            reply.readException();
            return reply.readTypedObject(ParceledListSlice.CREATOR);
        } finally {
            // Both parcels are recycled even when transact or reading throws.
            reply.recycle();
            data.recycle();
        }
    }

    public List<ApplicationInfo> getInstalledApps(int flags, int userId)
    {
        try {
            ParceledListSlice list = queryInstalledApps(flags, userId);
            if(list == null){
                Log.w(TAG, "List is null");
                return Collections.emptyList();
            }
            return ((ParceledListSlice<ApplicationInfo>)list).getList();
        } catch (RemoteException e) {
            Log.e(TAG, "Remote err:"+e.getMessage());
            return Collections.emptyList();
        }
    }
}
