/*
 * Forwards cross-promotion callbacks to the Unity side through TTPUnityMessenger as a message name
 * plus a string payload. Load success and load failure share one message name and are told apart
 * by a boolean in a JSON payload. Show failure and dismissal share another name with an empty
 * payload.
 */
package com.caltavia.ttplugins.crosspromotion.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.crosspromotion.PromotionListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class UnityCrossPromotionDelegate implements PromotionListener {

    public final TTPUnityMessenger messenger;

    public UnityCrossPromotionDelegate(final TTPUnityMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void onCached() {
        Log.d("TTPUnityCrossPromotionDelegate", "OnLoaded");

        // Build the payload sent to Unity
        JSONObject data = new JSONObject();
        // JSONObject.put throws only for a null key or a non-finite number, and neither can occur
        // here, so the exception is ignored.
        try {
            data.put("loaded", true);
        } catch (JSONException ignored) {
        }
        messenger.unitySendMessage("OnCrossPromotionReady", data.toString());
    }

    @Override
    public void onStopped(String error) {
        Log.d("TTPUnityCrossPromotionDelegate", "onFailedLoading error: " + error);
        JSONObject data = new JSONObject();
        try {
            data.put("loaded", false);
            // With Android's org.json, putting a null value removes the key, so a null error
            // yields just {"loaded":false}.
            data.put("error", error);
        } catch (JSONException ignored) {
        }
        messenger.unitySendMessage("OnCrossPromotionReady", data.toString());

    }

    @Override
    public void onShown() {
        Log.d("TTPUnityCrossPromotionDelegate", "onShown");
        messenger.unitySendMessage("OnCrossPromotionShown", "");

    }

    @Override
    public void onClicked() {
        Log.d("TTPUnityCrossPromotionDelegate", "onClicked");

    }

    @Override
    public void onShowFailed() {
        Log.d("TTPUnityCrossPromotionDelegate", "onShowFailed error: isLoaded returned false");
        // Unity gets the same message as for a normal dismissal, so on that side a failed show
        // looks like a close.
        messenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

    @Override
    public void onDismissed() {
        Log.d("TTPUnityCrossPromotionDelegate", "onClosed");
        messenger.unitySendMessage("OnCrossPromotionClosed", "");
    }

}
