package com.caltavia.ttplugins.core.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The advertising id that Google Play services keeps on the device. */
public final class TTPAdvertisingIdClient {
    private static final String TAG = "TTPAdvertisingIdClient";
    private static final String SERVICE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public interface Listener {
        void onAdInfo(AdInfo adInfo);
    }

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        /** Null when the device offers no advertising id. */
        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    private TTPAdvertisingIdClient() {}

    /**
     * On a device without the advertising id service, the info (with no id) is returned at once;
     * otherwise null is returned and the info is read on a worker thread and handed to listener.
     */
    public static AdInfo getAdvertisingIdInfo(Context context, Listener listener) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            return new AdInfo(null, false);
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> listener.onAdInfo(read(appContext, intent))).start();
        return null;
    }

    private static AdInfo read(Context context, Intent intent) {
        LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        };
        AdInfo info = new AdInfo(null, false);
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                IBinder binder = binders.poll(10, TimeUnit.SECONDS);
                if (binder != null) {
                    info = new AdInfo(call(binder, 1).readString(), call(binder, 2).readInt() != 0);
                    TTPUtils.advertisingId = info.getId() != null ? info.getId() : "";
                }
            }
            context.unbindService(connection);
        } catch (Exception e) {
            Log.e(TAG, "getAdvertisingIdInfo: " + e);
        }
        return info;
    }

    /** Transaction 1 gives the id, 2 (asked with the flag 1) whether ad tracking is limited. */
    private static Parcel call(IBinder binder, int code) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        if (code == 2) data.writeInt(1);
        binder.transact(code, data, reply, 0);
        reply.readException();
        data.recycle();
        return reply;
    }
}
