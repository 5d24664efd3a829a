/*
 * Handles the result of an installation ID request. On success the ID is stored on the agent, then
 * sent to Unity as {"installationId": id} under OnReceivedInstallationId, and logged as a
 * firebaseInstallation analytics event. On failure only a debug line and the
 * Firebase_Error_Installation_Id error code are recorded, and the agent keeps its previous ID.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.firebase.unity.FirebaseUnityMessenger;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstallationIdListener implements OnCompleteListener<String> {
    public final FirebaseAgent agent;

    public void onComplete(Task<String> task) {
        if (task.isSuccessful()) {
            Log.d("FirebaseAgent", "Installation ID: " + task.getResult());
            agent.installationId = task.getResult();
            FirebaseUnityMessenger unityMessenger = agent.unityMessenger;
            String installationId = agent.installationId;
            // Without a Unity bridge only the message is skipped; the analytics event below is
            // still logged.
            if (unityMessenger.unityBridge != null) {
                JSONObject idObject = new JSONObject();
                try {
                    idObject.put("installationId", installationId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                unityMessenger.unityBridge.unitySendMessage("OnReceivedInstallationId", idObject.toString());
            }
            JSONObject eventParams = new JSONObject();
            try {
                eventParams.put("installationId", task.getResult());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            agent.logEvent("firebaseInstallation", eventParams, false, false);
            return;
        }
        Log.d("FirebaseAgent", "Unable to get Installation ID");
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Firebase_Error_Installation_Id);
    }

    public InstallationIdListener(FirebaseAgent firebaseAgent) {
        agent = firebaseAgent;
    }
}
