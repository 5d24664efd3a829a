/*
 * Subclasses build a JSON body with data, which adds the user id, client id, consent mode and
 * jurisdiction plus any extra pairs, and post it with send. send records success or failure under
 * a storage key the caller gives. Settings-page answers pass through onFormAnswer into
 * CachedConsentState.setConsent, which stores the new consent and announces it. The services used
 * are looked up once, in the constructor.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;

import org.json.JSONException;
import org.json.JSONObject;

/** What the GDPR and CCPA jurisdictions share: their posts to the privacy server and the settings page. */
public abstract class ConsentJurisdiction {
    public final TTPLocalStorage localStorage;
    final TTPAppInfo appInfo;
    final ConsentEventListener listener;
    final TTPConsent consent;
    final CachedConsentState consentState;
    private final TTPHttpConnectorFactory httpConnectorFactory;
    private final String store;
    private final String serverDomain;
    /**
     * This must be set before showPrivacySettings, which calls it without a null check.
     */
    private TTPFormWebView formWebView;

    ConsentJurisdiction(TTPServiceManager.ServiceMap services, ConsentEventListener listener, String store, String serverDomain,
                        CachedConsentState consentState, TTPConsent consent) {
        localStorage = services.getService(TTPLocalStorage.class);
        appInfo = services.getService(TTPAppInfo.class);
        httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
        this.listener = listener;
        this.store = store;
        this.serverDomain = serverDomain;
        this.consentState = consentState;
        this.consent = consent;
    }

    public void setFormWebView(TTPFormWebView formWebView) {
        this.formWebView = formWebView;
    }

    /** Opens the privacy settings page; a consent it answers is set in the jurisdiction in force. */
    public void showPrivacySettings(String url, Runnable onClosed) {
        formWebView.show(appInfo.getActivity(), url, action -> {
            // The jurisdiction is read when the answer arrives, not when the page opened.
            onFormAnswer(action, consentState.jurisdiction);
            // onClosed runs after every answer, whether or not it carried a consent.
            if (onClosed != null) onClosed.run();
        });
    }

    void onFormAnswer(JSONObject action, JurisdictionType jurisdiction) {
        // An answer without a consent key leaves the state unchanged.
        if (action.has("consent")) {
            consentState.setConsent(ConsentType.fromString(action.optString("consent")), jurisdiction);
        }
    }

    /** The user's ids and consent, as every post carries them. */
    JSONObject data(String... extra) {
        JSONObject data = new JSONObject();
        try {
            data.put("userId", consent.getTTID());
            data.put("ttClientId", TTPUtils.getTTClientId(localStorage));
            data.put("consentMode", String.valueOf(consentState.consentType));
            data.put("jurisdiction", String.valueOf(consentState.jurisdiction));
            // extra is read as key, value pairs, so callers pass an even count. Example:
            // data("idfa", id) adds idfa = id to the four standard fields.
            for (int i = 0; i < extra.length; i += 2) data.put(extra[i], extra[i + 1]);
        } catch (JSONException e) {
            // A JSON error is logged, and the fields put so far are still returned.
            Log.e(TTPConsent.TAG, "data: " + e.getMessage());
        }
        return data;
    }

    /** POSTs data to {serverDomain}/privacy/{kind}/v1/{store}/{appId}; failedKey stays set until the server takes it. */
    boolean send(String kind, JSONObject data, String failedKey) {
        String url = serverDomain + TTPConsent.PRIVACY_SUBPATH + "/" + kind + "/v1/" + store + "/" + appInfo.getAppId();
        Pair<Integer, String> response = httpConnectorFactory.createHttpConnector().postData(url, data.toString(), TTPConsent.SERVER_REQUEST_TIMEOUT, true);
        // Only status 200 counts as sent. A null response or any other status, 201 included,
        // counts as failed.
        boolean sent = response != null && response.first == 200;
        // Storing !sent clears the flag on success and sets it on failure, so the key marks a send
        // still owed.
        localStorage.setBoolean(failedKey, !sent);
        Log.d(TTPConsent.TAG, "send " + kind + ": " + (sent ? "done" : "failed"));
        return sent;
    }
}
