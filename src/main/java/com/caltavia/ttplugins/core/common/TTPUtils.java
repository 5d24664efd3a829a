/*
 * Static helpers with no instances: network and thread checks, the clock, a holder for the
 * advertising id, a client id persisted in TTPLocalStorage, and an MD5 hex digest. The client id
 * pair works together: getTTClientId reads it and replaceClientId creates it, both through the
 * same ttClientId key.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class TTPUtils {
    /** The last advertising id TTPAdvertisingIdClient read, "" before that. */
    static volatile String advertisingId = "";

    private TTPUtils() {}

    /** The build version a service reports. */
    public static String parseServiceVersion(String version) {
        return version;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service, or no active network, counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isMainThread() {
        // myLooper is null on a thread without a looper, which also gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static long nowInMillis() {
        return System.currentTimeMillis();
    }

    public static String getAdvertisingId() {
        return advertisingId;
    }

    /** The client id of this install, made on first use. */
    public static String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage.getString("ttClientId");
        // The first call stores a random UUID under ttClientId; later calls return that stored
        // value.
        return clientId != null ? clientId : replaceClientId(localStorage);
    }

    public static String replaceClientId(TTPLocalStorage localStorage) {
        String clientId = UUID.randomUUID().toString();
        // Overwrites any earlier id, so ids read before this call no longer match storage.
        localStorage.setString("ttClientId", clientId);
        return clientId;
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as positive, and %032x pads with leading zeros. A digest
            // starting with byte 0x0a therefore still yields 32 hex characters beginning with 0a.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
