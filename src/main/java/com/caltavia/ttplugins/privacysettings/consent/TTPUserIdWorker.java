/*
 * Fetches the user id in the background once: when local storage already holds an id it stops,
 * otherwise it posts the JSON body from its input data to the URL from its input data and stores
 * the id from the reply. Every failed step returns Result.retry, so WorkManager runs the worker
 * again later.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.content.Context;
import android.util.Pair;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import org.json.JSONException;
import org.json.JSONObject;

/** In the background, posts the user id request captured at stop and stores the user id it gets. */
public class TTPUserIdWorker extends Worker {

    public TTPUserIdWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        TTPLocalStorage localStorage = new TTPLocalStorage(getApplicationContext());
        String userId = localStorage.getString(TTPConsent.TT_USER_ID);
        // An id that is already stored leaves nothing to fetch, so the work ends as a success
        // without any request.
        if (userId != null && !userId.isEmpty()) return Result.success();
        Pair<Integer, String> response = new TTPHttpConnectorFactory().createHttpConnector().postData(getInputData().getString("urlParamsKey"),
                getInputData().getString("jsonParamsKey"), getInputData().getInt("timeoutParamsKey", TTPConsent.SERVER_REQUEST_TIMEOUT), true);
        // A missing response, any status other than 200 and a null body are all handled as
        // failures to retry.
        if (response == null || response.first != 200 || response.second == null) return Result.retry();
        try {
            userId = new JSONObject(response.second).optString(TTPConsent.TT_USER_ID);
        } catch (JSONException e) {
            return Result.retry();
        }
        // optString yields an empty string when the key is absent, so a reply without the id also
        // retries.
        if (userId.isEmpty()) return Result.retry();
        localStorage.setString(TTPConsent.TT_USER_ID, userId);
        return Result.success();
    }
}
