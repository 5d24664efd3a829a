/*
 * Turns each cross-promotion callback into an in-process broadcast through LocalBroadcastManager,
 * so Android-side code in the same app can react by registering a receiver for the matching action
 * string. Every callback follows one pattern: log, build an Intent whose action is the event name,
 * copy that name into the "message" extra, and send it. The delegate keeps no state beyond the
 * context used to reach the broadcast manager.
 */
package com.caltavia.ttplugins.crosspromotion.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.caltavia.ttplugins.crosspromotion.PromotionListener;

public final class AndroidCrossPromotionDelegate implements PromotionListener {
    /**
     * The activity passed in, used only to obtain the LocalBroadcastManager instance, which
     * delivers within this process.
     */
    public final Context context;

    public AndroidCrossPromotionDelegate(Activity activity) {
        context = activity;
    }

    @Override
    public void onCached() {
        String MESSAGE = "onCrossPromotionLoaded";
        Log.d("TTPNativeCrossPromotionDelegate", "onLoaded");

        Intent intent = new Intent(MESSAGE);
        // Receivers can read the event name from either the action or this extra, since both
        // always hold the same string.
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onStopped(String error) {
        String MESSAGE = "onCrossPromotionFailedLoading";
        Log.d("TTPNativeCrossPromotionDelegate", "onFailedLoading");

        Intent intent = new Intent(MESSAGE);
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    @Override
    public void onShown() {
        String MESSAGE = "onCrossPromotionShown";
        Log.d("TTPNativeCrossPromotionDelegate", "onShown");

        Intent intent = new Intent(MESSAGE);
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    @Override
    public void onClicked() {
        String MESSAGE = "onCrossPromotionClicked";
        Log.d("TTPNativeCrossPromotionDelegate", "onClicked");

        Intent intent = new Intent(MESSAGE);
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onShowFailed() {
        String MESSAGE = "onCrossPromotionShowFailed";
        Log.d("TTPNativeCrossPromotionDelegate", "onShowFailed");

        Intent intent = new Intent(MESSAGE);
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    @Override
    public void onDismissed() {
        // A dismissal goes out under the "Closed" action name, so receivers must listen for that
        // string rather than one built from the method name.
        String MESSAGE = "onCrossPromotionClosed";
        Log.d("TTPNativeCrossPromotionDelegate", "onClosed");

        Intent intent = new Intent(MESSAGE);
        intent.putExtra("message", MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
