/*
 * Runs the privacy-consent flow and supplies the TTID (user id) to other services. After
 * advertising-id info arrives, manageConsent posts user and ad parameters to a remote
 * privacy-config endpoint on a worker thread. handleServerResponse turns the reply and the UMP
 * consent status into a server consent state and a cached consent state, and
 * manageConsentOperation then forwards to a UMP form, the built-in explicit form or the delegate.
 * Consent changes come back through onConsentStateChanged, which sends them to the server through
 * the GDPR or CCPA jurisdiction objects, notifies listeners and fulfils the startup prerequisite.
 * The user id from the server is stored locally and pushed to TTID listeners; a 30-second timer
 * runs while the app is resumed, and a WorkManager job is queued on stop while no id is known.
 */
package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.preference.PreferenceManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.TTPStartup;
import com.caltavia.ttplugins.core.common.TTPAdvertisingIdClient;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;
import com.caltavia.ttplugins.core.common.TTPFormWebView;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentProviderType;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.JurisdictionType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.providers.TtpConsentProvider;
import com.caltavia.ttplugins.privacysettings.providers.UmpConsentProvider;
import com.caltavia.ttplugins.privacysettings.unity.UnityPrivacySettingsDelegate;
import com.google.android.ump.ConsentInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is wired in setup, which the constructor calls, so every field used by the lifecycle
 * callbacks is assigned before registration with TTPAppLifeCycleMgr can deliver them. The work is
 * spread over several threads: manageConsentOperation runs on its own thread, getUserIdFromServer
 * runs on a single-thread executor, and listener callbacks run on fresh threads.
 */
public class TTPConsent extends AppLifeCycleOptionalListener implements TTIDProvider, PrivacySettings, ConsentStateListener, ConsentEventListener {

    static final String TAG = TTPConsent.class.getSimpleName();

    /**
     * Combined in createServerUrlString as domain + subpath + store + "/" + app id.
     */
    private static final String SERVER_PRIVACY_CONFIG_SUBPATH = "/privacy/remote-config/v1/";

    private static final String DEFAULT_SERVER_DOMAIN = "privacy-config.example";
    /**
     * Passed both to the foreground postData call and, under "timeoutParamsKey", to the background
     * worker queued in onStop.
     */
    static final int SERVER_REQUEST_TIMEOUT = 4000;

    // configuration keys:
    static final String CONFIG_KEY_JURISDICTION = "jurisdiction";
    static final String CONFIG_KEY_OVERRIDE_CONSENT_MODE = "overrideConsentMode";
    static final String CONFIG_KEY_PRIVACY_SETTINGS_URL = "privacySettingsURL";
    static final String CONFIG_KEY_PSDK_CONSENT_FORM_URL = "consentFormURL";
    static final String CONFIG_KEY_PSDK_CONSENT_FORM_VERSION = "consentFormVersion";
    static final String CONFIG_KEY_PSDK_USE_TTP_GDPR_POPUPS = "useTTPGDPRPopups";
    /**
     * A single-thread executor, so user-id requests from getUserIdFromServer run one after another
     * and never overlap.
     */
    private ExecutorService mGetUserIDExecutionPool;
    /**
     * Replaced on every onResume and cancelled in onStop, so at most one timer exists at a time.
     */
    private Timer mGetUserIDTimer;
    int mGetUserIDAttempts;
    /**
     * The step, in seconds, of the linear backoff used when the background user-id work is
     * retried.
     */
    private static final int TTID_BG_RETRY_TIMEOUT = 20;

    TTPAppInfo mAppInfo;
    private TTPStartup mStartup;
    private Analytics mAnalytics;
    private PopupNotifier mPopupNotifier;
    private TTPLocalStorage mLocalStorage;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private AudienceInfo mAudience;

    private CcpaConsentJurisdiction consentJurisdictionCCPA;
    private GdprConsentJurisdiction consentJurisdictionGDPR;

    private String mStore;
    private String mServerDomain;
    private String mServerPrivacySettingsUrl;

    String mAdvertisingId;
    private String mUserId;
    private boolean mIsLimitAdTrackingEnabled;
    private boolean mNoAdsPurchased;

    /**
     * The consent the app acts on. It can come from the server, the cache or an implicit default,
     * and getConsent, hasConsent and the jurisdiction checks all read it.
     */
    private CachedConsentState mConsentState;
    /**
     * Holds only what the last server answer implied. onConsentStateChanged compares it with
     * mConsentState to decide whether a change must be sent back to the server.
     */
    private ServerConsentState mServerConsentState;
    private ExplicitConsentForm mExplicitConsentForm;

    /**
     * The first server answer, kept so that a manageConsentOperation that re-runs after UMP
     * becomes ready does not post a second request. Nothing in this class clears it.
     */
    private Pair<Integer, String> mConsentResponsePair;

    /**
     * Set when manageConsentOperation had to stop because UMP was not ready. The UMP ready
     * callback in setup checks it and then calls manageConsent again.
     */
    private boolean mCallManageConsentAfterConsentProviderReady;

    private ConnectivityChangeReceiver mConnectivityReceiver;

    // Registered on the caller's thread while a worker thread may be notifying.
    private final Set<TTIDProvider.Listener> mTTIDListeners = ConcurrentHashMap.newKeySet();

    /**
     * A plain HashSet, so addListener and onConsentStateChanged both synchronize on the set
     * itself.
     */
    private final HashSet<PrivacySettings.Listener> mPrivacySettingsListeners = new HashSet<>();

    // consent providers
    private UmpConsentProvider mConsentProviderUMP;

    private PrivacySettingsDelegate mPrivacySettingsDelegate;

    /**
     * Becomes true only once the delegate has been sent "OnConsentProcessDone", so that message
     * goes out at most once.
     */
    private boolean mNotifiedConsentProcessDone;

    /**
     * Once true, addListener replays onConsentUpdate to listeners that register late.
     */
    private boolean mConsentChangeCalled = false;
    /**
     * Makes the first onResume start the ad-info and consent flow; later resumes only retry the
     * user id.
     */
    private boolean mManageConsentCalledFromOnResume;

    /**
     * True from setup until manageConsent dispatches manageConsentOperation, and set true again
     * when that operation stops because UMP is not ready. getUserIdFromServer refuses to run while
     * it is true, so its separate request never goes ahead of the main consent request.
     */
    boolean mShouldCallManageConsent;

    private TtpConsentProvider mConsentProviderTTP;

    /**
     * Called on a fresh thread each by notifyConsentFormWillBeShown. The list has no lock, so
     * listeners are expected to be added before forms are shown.
     */
    private List<PrivacySettings.ConsentFormListener> mConsentFormListeners;

    /**
     * Shared by the consent flow and the user-id retry. It builds a new connector and posts the
     * parameter JSON to the privacy-config URL, and the caller gets back the status code with the
     * body. It is called from manageConsentOperation's thread and from the user-id executor, not
     * from the caller of manageConsent.
     */
    public Pair<Integer, String> doConsentRequestToServer() throws JSONException {
        Log.d(TAG, "doConsentRequestToServer::");
        HttpConnector httpConnector = createHttpConnector();
        JSONObject requestParameters = createRequestParametersJson();
        return httpConnector.postData(createServerUrlString(), requestParameters.toString(), SERVER_REQUEST_TIMEOUT, true);
    }

    private HttpConnector createHttpConnector() {
        return mHttpConnectorFactory.createHttpConnector();
    }

    /**
     * "userId" is left out while no id is known. "idfa" falls back to "anonymous" when the
     * advertising id is missing or limit-ad-tracking is on, the same rule getAdvertisingId
     * applies.
     */
    private JSONObject createRequestParametersJson() throws JSONException {
        JSONObject requestParametersJson = new JSONObject();
        if (mUserId != null) {
            requestParametersJson.put("userId", mUserId);
        }
        if (mAdvertisingId == null || mIsLimitAdTrackingEnabled) {
            requestParametersJson.put("idfa", "anonymous");
        } else {
            requestParametersJson.put("idfa", mAdvertisingId);
        }
        requestParametersJson.put("ttClientId", TTPUtils.getTTClientId(mLocalStorage));
        requestParametersJson.put("age", getAgeString());
        requestParametersJson.put("audienceMode", mAudience.audienceMode);
        requestParametersJson.put("ttpVersion", TTPServiceManager.getTTPVersion());
        return requestParametersJson;
    }

    /**
     * Stays false until advertising-id info arrives in getAdInfoAndManageConsent. Until then
     * shouldSendConsentRequest blocks both manageConsent and getUserIdFromServer.
     */
    boolean mAdInfoReceived;

    /**
     * Stays null until manageConsentOperation gets past the UMP-ready check. canTrackUser handles
     * null explicitly.
     */
    private ConsentProviderType mConsentProviderType;
    /**
     * manageConsentOperation sets it to true before each parse, and handleServerResponse clears it
     * only on a 200 answer with a body. While it is true, isConsentNeeded is false and no form is
     * requested.
     */
    private boolean mFailedToConnect;
    boolean mConnected;
    /**
     * Holds back startup until consent is settled. It is fulfilled either when
     * manageConsentOperation decides no form is needed or when onConsentStateChanged sees that
     * consent is no longer needed.
     */
    private TTPStartup.Prerequisite mConsentStartupPrerequisite;

    static final String PRIVACY_SUBPATH = "/privacy";
    public static final String TT_USER_ID = "userId";

    public TTPConsent(TTPServiceManager.ServiceMap service, AudienceInfo audience,
                      JSONObject serviceInit, JSONObject clientInit, boolean noAdsPurchased, PrivacySettingsDelegate delegate) {
        setup(service, audience, serviceInit, clientInit, noAdsPurchased, delegate);
    }

    /**
     * Any previous timer is cancelled first. UserIdTimerTask is then scheduled to run after 30
     * seconds and every 30 seconds after that, until stopGetUserIDTimer runs.
     */
    private void createGetUserIDTimer() {
        Log.d(TAG, "createGetUserIDTimer::");
        stopGetUserIDTimer();
        mGetUserIDTimer = new Timer();
        mGetUserIDTimer.schedule(new UserIdTimerTask(this), 30 * 1000, 30 * 1000);
    }

    /**
     * For example, domain D, store "google" and app id A give D +
     * "/privacy/remote-config/v1/google/A".
     */
    private String createServerUrlString() {
        return mServerDomain + SERVER_PRIVACY_CONFIG_SUBPATH + mStore + "/" + mAppInfo.getAppId();
    }

    /**
     * A required UMP form takes precedence. Otherwise, when a TTP form is needed, either the
     * built-in explicit form is shown, pausing popups and telling the delegate NONE only if show
     * returned true, or, with TTP popups off, the delegate receives the form type and shows its
     * own. In every other case the delegate is told NONE.
     */
    private void forwardToConsentFormIfNeeded(ConsentFormType psdkConsentFormType) {
        if (mConsentProviderUMP.consentFormRequired) {
            Log.d("ConsentProviderUMP", "showConsentForm:: ");
            if (mConsentProviderUMP.consentForm != null) {
                mConsentProviderUMP.showConsentForm();
            } else {
                Log.e("ConsentProviderUMP", "forwardToConsentFormIfNeeded::consent form UMP is null");
            }
        } else if (mConsentProviderTTP.consentFormNeeded) {
            if (mConsentProviderTTP.useTtpPopups) {
                if (mExplicitConsentForm.show(TTPUtils.isNetworkAvailable(mConsentProviderTTP.appInfo.getActivity()), mConsentProviderTTP.appInfo.getActivity())) {
                    if (null != mConsentProviderTTP.popupNotifier) {
                        mConsentProviderTTP.popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
                    }
                    if (null != mPrivacySettingsDelegate) {
                        ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).forwardConsentFormType(ConsentFormType.NONE);
                    }
                }
            } else if (null != mPrivacySettingsDelegate) {
                ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).forwardConsentFormType(psdkConsentFormType);
            }
        } else if (null != mPrivacySettingsDelegate) {
            ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).forwardConsentFormType(ConsentFormType.NONE);
        }
    }

    /**
     * A negative age, meaning not set, is sent as "0": age -1 gives "0" and age 12 gives "12".
     */
    private String getAgeString() {
        int age = mAudience.age;
        return age > -1 ? Integer.toString(age) : "0";
    }

    /**
     * Retries the user id in the background. The task gives up when an id is already known, when
     * the audience or ad-info preconditions fail, when any postponed CCPA, GDPR or forget send is
     * still waiting, or when manageConsent has not yet dispatched its own request. Only the user
     * id is taken from this answer; the consent state is not touched.
     */
    final void getUserIdFromServer() {
        Log.d(TAG, "getUserIdFromServer::");
        mGetUserIDExecutionPool.submit(() -> {
            if (!userIdIsEmpty()) {
                Log.d(TAG, "getUserIdFromServer::userId is not empty");
                return;
            }
            if (!shouldSendConsentRequest()) {
                Log.d(TAG, "getUserIdFromServer::can't request because of the consent conditions");
                return;
            }
            // These are the same pending-send checks manageConsent makes. While one of them holds,
            // manageConsent is busy resending and this request waits for a later trigger.
            if (consentJurisdictionCCPA.localStorage.getBoolean("failedServerDataCcpa", false) && !consentJurisdictionCCPA.sendingData) {
                Log.v(TAG, "manageConsent delaying manage consent since need to send ccpa data to server first");
            } else if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerData", false) && !consentJurisdictionGDPR.sendingConsentData) {
                Log.v(TAG, "manageConsent delaying manage consent since need to send consent data to server first");
            } else if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerForgetRequestSend", false) && !consentJurisdictionGDPR.sendingForgetRequest) {
                Log.v(TAG, "manageConsent delaying manage consent since need to send forget data to server first");
            } else {
                if (mShouldCallManageConsent) {
                    Log.v(TAG, "getUserIdFromServer::can't request because of manageConsent not called yet");
                    return;
                }
                try {
                    processAnswerFromServer(doConsentRequestToServer());
                } catch (JSONException e) {
                    Log.e(TAG, "getUserIdFromServer::json exception while parsing server response - " + e.getMessage());
                }
                return;
            }
            Log.d(TAG, "getUserIdFromServer::can't request because of delayed consent operations");
        });
    }

    /**
     * Only records the error. The caller keeps whatever consent is cached, and
     * manageConsentOperation falls back to stored values.
     */
    private void handleServerFailure() {
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_Server_Error);
        Log.e(TAG, "handleServerFailure: manageConsent Failed to get server response - using locally stored mode - " + mConsentState.consentType.toString());
    }

    /**
     * Returns null on failure and the parsed JSON on success. On success it updates the settings
     * URL, the form info and the user id, then derives the server consent state. GDPR answers
     * whose override is not NE consult UMP's consent status; all others take the override mode
     * directly. A known server consent is then copied into mConsentState.
     */
    private JSONObject handleServerResponse(Pair<Integer, String> response) throws JSONException {
        Log.d(TAG, "handleServerResponse: " + response);
        JSONObject serverJSONObject = null;
        // A null pair, a non-200 status or a missing body all count as failure, and
        // mFailedToConnect stays true.
        if (response == null || response.first != 200 || response.second == null) {
            handleServerFailure();
        } else {
            serverJSONObject = new JSONObject(response.second);
            mFailedToConnect = false;

            // optString with a null fallback, so a missing key clears any earlier URL or version.
            mServerPrivacySettingsUrl = serverJSONObject.optString(CONFIG_KEY_PRIVACY_SETTINGS_URL, null);
            mExplicitConsentForm.serverFormInfo.setUrl(serverJSONObject.optString(CONFIG_KEY_PSDK_CONSENT_FORM_URL, null));
            mExplicitConsentForm.serverFormInfo.version = serverJSONObject.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, null);

            // An empty or missing "userId" keeps the current id, which is written back to local
            // storage either way.
            String userIdFromResponse = serverJSONObject.optString(TTPConsent.TT_USER_ID);
            if (!userIdFromResponse.isEmpty()) {
                mUserId = userIdFromResponse;
            }
            mLocalStorage.setString(TTPConsent.TT_USER_ID, mUserId);

            JurisdictionType jurisdiction = JurisdictionType.fromString(serverJSONObject.optString(CONFIG_KEY_JURISDICTION, ""));
            ConsentType overrideMode = ConsentType.fromString(serverJSONObject.optString(CONFIG_KEY_OVERRIDE_CONSENT_MODE, ""));

            // Reset on each answer, so only the case chosen below can require a UMP form.
            mConsentProviderUMP.consentFormRequired = false;
            // For example, jurisdiction GDPR with override UNKNOWN enters the UMP branch, while
            // CCPA with any override goes straight to setConsent(override, CCPA).
            if (jurisdiction == JurisdictionType.GDPR && overrideMode != ConsentType.NE) {
                ConsentInformation consentInformation = mConsentProviderUMP.consentInformation;
                if (consentInformation != null) {
                    switch (consentInformation.getConsentStatus()) {
                        // With UMP consent already obtained, a form is required again only when
                        // the server override is UNKNOWN.
                        case ConsentInformation.ConsentStatus.OBTAINED:
                            mConsentProviderUMP.consentFormRequired = (overrideMode == ConsentType.UNKNOWN);
                            mConsentProviderUMP.inUse = true;
                            int consentMode = mConsentProviderUMP.getConsentMode();
                            ConsentType umpConsentType;
                            // The consent mode maps as follows: 2 gives PA; 4 gives UA for an
                            // under-age audience and UNKNOWN otherwise; any other value gives NPA.
                            switch (consentMode) {
                                case 2:
                                    umpConsentType = ConsentType.PA;
                                    break;
                                case 4:
                                    umpConsentType = mConsentProviderUMP.audience.isUnderAge() ? ConsentType.UA : ConsentType.UNKNOWN;
                                    break;
                                default:
                                    umpConsentType = ConsentType.NPA;
                            }
                            mServerConsentState.setConsent(umpConsentType, jurisdiction);
                            break;
                        case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            mServerConsentState.setConsent(ConsentType.NE, jurisdiction);
                            break;
                        case ConsentInformation.ConsentStatus.REQUIRED:
                            mConsentProviderUMP.consentFormRequired = true;
                            mConsentProviderUMP.inUse = true;
                            mServerConsentState.setConsent(ConsentType.UNKNOWN, jurisdiction);
                            break;
                        // This case requires a form but does not mark UMP as in use, so the block
                        // below then overwrites the server state with the override mode and
                        // decides whether a TTP form is needed.
                        case ConsentInformation.ConsentStatus.UNKNOWN:
                            mConsentProviderUMP.consentFormRequired = true;
                            mServerConsentState.setConsent(ConsentType.UNKNOWN, jurisdiction);
                            break;
                    }
                } else {
                    // With no UMP consent information, GDPR falls back to NPA.
                    mServerConsentState.setConsent(ConsentType.NPA, jurisdiction);
                }
            } else {
                mServerConsentState.setConsent(overrideMode, jurisdiction);
            }

            // inUse is only ever set to true in this class, so once UMP has been chosen the TTP
            // path stays off for later answers.
            if (!mConsentProviderUMP.inUse) {
                // For example, override UNKNOWN under GDPR needs the TTP form; override PA under
                // GDPR or UNKNOWN under CCPA does not.
                mConsentProviderTTP.consentFormNeeded = (overrideMode == ConsentType.UNKNOWN && jurisdiction == JurisdictionType.GDPR);
                mServerConsentState.setConsent(overrideMode, jurisdiction);
            }

            // An UNKNOWN server consent leaves the cached consent as it was, so a stored choice is
            // not wiped by an undecided server.
            if (mServerConsentState.consentType != ConsentType.UNKNOWN) {
                mConsentState.setConsent(mServerConsentState.consentType, mServerConsentState.jurisdiction);
            }
        }

        // Runs on failure too, passing whatever id is currently held, which can be null.
        for (TTIDProvider.Listener listener : mTTIDListeners) {
            listener.onReceivedTTID(mUserId);
        }

        return serverJSONObject;
    }

    /**
     * False after a connection failure, so the app never asks for consent while offline and uses
     * the fallback consent instead.
     */
    private boolean isConsentNeeded() {
        return !hasConsent() && !mFailedToConnect;
    }

    /**
     * Handles the answer for getUserIdFromServer. Listeners are notified and the id is stored only
     * when a non-empty "userId" comes back; a failed request records its own error code and leaves
     * the id unchanged.
     */
    private void processAnswerFromServer(Pair<Integer, String> response) throws JSONException {
        Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:responsePair=" + response);

        if (response == null || response.first != 200 || response.second == null) {
            TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.Privacy_Server_Error_TTID);
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:failed request");
        } else {
            JSONObject jsonObj = new JSONObject(response.second);
            String serverUserId = jsonObj.optString(TTPConsent.TT_USER_ID);
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:serverUserId=" + serverUserId);
            if (!serverUserId.isEmpty()) {
                mUserId = serverUserId;
                mLocalStorage.setString(TTPConsent.TT_USER_ID, mUserId);
                for (TTIDProvider.Listener listener : mTTIDListeners) {
                    listener.onReceivedTTID(mUserId);
                }
            }
        }
    }

    private void sendRemoteConsentReadyEvent(JSONObject jsonObject, ConsentFormType psdkConsentFormType) {
        Log.d(TAG, "sendRemoteConsentReadyEvent: consentFormType=" + psdkConsentFormType + " response=" + jsonObject);
        try {
            JSONObject responseParams = new JSONObject();
            responseParams.put("consentFormType", psdkConsentFormType.value);
            responseParams.put("localConsentMode", mConsentState.consentType.toString());
            responseParams.put("failedToConnect", mFailedToConnect);
            responseParams.put("age", getAgeString());
            responseParams.put("audienceMode", mAudience.audienceMode);
            responseParams.put("jurisdiction", mConsentState.jurisdiction.toString());

            if (jsonObject != null) {
                for (String key : new String[]{CONFIG_KEY_OVERRIDE_CONSENT_MODE,
                        CONFIG_KEY_PSDK_CONSENT_FORM_VERSION,
                        CONFIG_KEY_PRIVACY_SETTINGS_URL,
                        CONFIG_KEY_PSDK_CONSENT_FORM_URL}) {
                    if (jsonObject.has(key)) responseParams.put(key, jsonObject.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both conditions must hold: the audience age must be known when in mixed mode, and
     * advertising info must have arrived. The age-set listener and the ad-info path in setup and
     * getAdInfoAndManageConsent call manageConsent again once either becomes true.
     */
    private boolean shouldSendConsentRequest() {
        if (mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {
            Log.v(TAG, "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        if (!mAdInfoReceived) {
            Log.v(TAG, "manageConsent not calling consent we did not receive google ad info yet.");
            return false;
        }
        return true;
    }

    /**
     * Also resets the attempt counter, so a new timer after onResume starts counting from zero.
     */
    final void stopGetUserIDTimer() {
        Log.d(TAG, "stopGetUserIDTimer::");
        mGetUserIDAttempts = 0;
        if (mGetUserIDTimer != null) {
            mGetUserIDTimer.cancel();
            mGetUserIDTimer = null;
        }
    }

    final boolean userIdIsEmpty() {
        return mUserId == null || mUserId.isEmpty();
    }

    public void addConsentFormListener(PrivacySettings.ConsentFormListener listener) {
        mConsentFormListeners.add(listener);
    }

    /**
     * Returns true while the provider is not yet resolved, and reports that as a non-fatal error.
     * Under UMP it returns true only if personal-data consent was granted or UMP says consent is
     * not required; under TTP it always returns true.
     */
    public boolean canTrackUser() {
        if (this.mConsentProviderType == null) {
            Log.d(TAG, "canTrackUser:: consent provider not resolved yet, returning true");
            TTPBreadCrumbs.reportNonFatalException(new Throwable("canTrackUser: mConsentProviderType is null (consent not resolved yet)"));
            return true;
        }

        if (this.mConsentProviderType == ConsentProviderType.UMP) {
            return (mConsentProviderUMP.hasUserGrantedConsentToPersonalData() || (mConsentProviderUMP.consentInformation != null && mConsentProviderUMP.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED));
        }

        return true;
    }

    public TTPFormWebView createFormWebView() {
        return new TTPFormWebView(mStore);
    }

    /**
     * Replaces the client id before the forget request is sent, so later requests no longer carry
     * the old id.
     */
    public void forgetUser() {
        TTPUtils.replaceClientId(consentJurisdictionGDPR.localStorage);
        Analytics analytics = consentJurisdictionGDPR.analytics;
        if (analytics != null) analytics.forgetUser();
        AppsFlyer appsFlyer = consentJurisdictionGDPR.appsFlyer;
        if (appsFlyer != null) appsFlyer.forgetUser();
        consentJurisdictionGDPR.sendForgetRequest(true);
    }

    /**
     * The ad info can arrive in two ways: synchronously as the return value, or later through the
     * callback. Each path records the id and calls manageConsent. If both fire, the
     * mShouldCallManageConsent flag keeps the consent request from being dispatched twice.
     */
    public void getAdInfoAndManageConsent() {
        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), info -> {
            mAdInfoReceived = true;
            mAdvertisingId = info.getId();
            mIsLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
            manageConsent();
        });
        if (adInfo != null) {
            mAdInfoReceived = true;
            mAdvertisingId = adInfo.getId();
            mIsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            manageConsent();
        }
    }

    /**
     * Falls back to "anonymous" when no advertising id is known or limit-ad-tracking is on.
     */
    public String getAdvertisingId() {
        return (mAdvertisingId == null || mIsLimitAdTrackingEnabled) ? "anonymous" : mAdvertisingId;
    }

    public ConsentType getConsent() {
        return mConsentState.consentType;
    }

    /**
     * Returns "NA" when the key has not been written to the default preferences.
     */
    public String getConsentTCFStringFromSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mAppInfo.getActivity().getApplicationContext());
        return preferences.getString("IABTCF_PurposeConsents", "NA");
    }

    /**
     * True only when the TTP provider needs a form and UMP does not.
     */
    public boolean getShouldSetProvidersConsent() {
        return mConsentProviderTTP.consentFormNeeded && !mConsentProviderUMP.consentFormRequired;
    }

    @Override
    public String getTTID() {
        return mUserId;
    }

    /**
     * The server's form version wins; the default form version is used only while the server has
     * sent none.
     */
    public String getVersion() {
        String version = mExplicitConsentForm.serverFormInfo.version;
        if (version != null) return version;
        return mExplicitConsentForm.defaultFormInfo.version;
    }

    /**
     * An UNKNOWN consent still counts as consent when the jurisdiction is NONE. For example,
     * UNKNOWN under GDPR means no consent, while UNKNOWN under NONE means consent.
     */
    public boolean hasConsent() {
        return (mConsentState.consentType != ConsentType.UNKNOWN) || (mConsentState.jurisdiction == JurisdictionType.NONE);
    }

    /**
     * Under TTP it always returns true. Under UMP it reads the purpose-consent string from the
     * default preferences.
     */
    public boolean hasUserConsentedToPersonalizedAds() {
        switch (mConsentProviderType) {
            case UMP:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mConsentProviderUMP.appInfo.getActivity().getApplicationContext());
                String vendorConsents = prefs.getString("IABTCF_PurposeConsents", null);
                Log.d("ConsentProviderUMP", "hasUserConsentedToPersonalizedAds:" + vendorConsents);
                // A missing or too-short string counts as consent. Otherwise the third and fourth
                // characters must both be '1': "1111" gives true, while "1101" gives false.
                if (vendorConsents == null || vendorConsents.length() < 4) {
                    return true;
                }
                return vendorConsents.charAt(2) == '1' && vendorConsents.charAt(3) == '1';

            default: // TTP
                return true;
        }
    }

    public boolean hasUserGrantedConsentToPersonalData() {
        switch (mConsentProviderType) {
            case UMP:
                return mConsentProviderUMP.hasUserGrantedConsentToPersonalData();

            default: // TTP
                return true;
        }
    }

    public boolean isCcpaJurisdiction() {
        return mConsentState.jurisdiction == JurisdictionType.CCPA;
    }

    public boolean isGdprJurisdiction() {
        return mConsentState.jurisdiction == JurisdictionType.GDPR;
    }

    /**
     * Synchronized because it is entered from setup, from the ad-info callback, from age changes,
     * from the UMP ready callback and from onServerActionFinished. UMP is prepared on every call.
     * Postponed CCPA data is resent first; otherwise postponed GDPR consent or forget data is
     * resent. Only when nothing is pending is the consent request dispatched, at most once until
     * the flag is set again.
     */
    public synchronized void manageConsent() {
        this.mConsentProviderUMP.prepare();

        if (shouldSendConsentRequest()) {
            // While postponed CCPA data exists and no send is running, that data is sent, and the
            // consent request waits. onServerActionFinished re-enters this method later.
            if (consentJurisdictionCCPA.localStorage.getBoolean("failedServerDataCcpa", false) && !consentJurisdictionCCPA.sendingData) {
                Log.v(TAG, "manageConsent delaying manage consent since need to send ccpa data to server first");
                Log.d(TAG, "sendPostponedDataToServer::");
                if (consentJurisdictionCCPA.localStorage.getBoolean("failedServerDataCcpa", false) && !consentJurisdictionCCPA.sendingData) {
                    consentJurisdictionCCPA.sendDataToServer();
                }
            } else {
                if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerData", false) && !consentJurisdictionGDPR.sendingConsentData) {
                    Log.v(TAG, "manageConsent delaying manage consent since need to send consent data to server first");
                } else if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerForgetRequestSend", false) && !consentJurisdictionGDPR.sendingForgetRequest) {
                    Log.v(TAG, "manageConsent delaying manage consent since need to send forget data to server first");
                } else {
                    // Cleared before the thread starts, so a second call arriving in the meantime
                    // cannot dispatch a second request.
                    if (this.mShouldCallManageConsent) {
                        Log.v(TAG, "manageConsent called.");
                        mShouldCallManageConsent = false;
                        runOnThread(this::manageConsentOperation);
                    } else {
                        Log.v(TAG, "manageConsent not calling because it was already called.");
                    }
                    return;
                }

                // resend the GDPR data that failed to reach the server earlier
                Log.d(TAG, "sendPostponedDataToServer::");
                if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerData", false) && !consentJurisdictionGDPR.sendingConsentData) {
                    Log.d(TAG, "sendPostponedDataToServer::send consent data to server");
                    // Without an advertising id the flag stays set, so the next call of
                    // manageConsent tries again.
                    if (consentJurisdictionGDPR.advertisingId == null) {
                        Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
                        consentJurisdictionGDPR.localStorage.setBoolean("failedServerData", true);
                    } else {
                        new Thread(new SendConsentDataRunnable(consentJurisdictionGDPR)).start();
                    }
                }
                if (consentJurisdictionGDPR.localStorage.getBoolean("failedServerForgetRequestSend", false) && !consentJurisdictionGDPR.sendingForgetRequest) {
                    Log.v(TAG, "sendPostponedDataToServer::send forget data to server");
                    consentJurisdictionGDPR.sendForgetRequest(false);
                }
            }
        }

    }

    /**
     * Runs on its own thread. It gets or reuses the server answer, waits for UMP readiness,
     * applies the answer or falls back to cached or default consent, and then decides which form,
     * if any, to show. It ends by fulfilling the startup prerequisite when no form is needed.
     */
    public void manageConsentOperation() {
        Log.d(TAG, "manageConsentOperation: ");
        JSONObject response = null;

        try {
            // The request is made only the first time. A run that returns early below keeps the
            // answer for the next run.
            if (this.mConsentResponsePair == null) {
                this.mConsentResponsePair = doConsentRequestToServer();
            }

            // Leaves this run and marks it for a re-run: the UMP ready callback calls
            // manageConsent, which can dispatch this method again because mShouldCallManageConsent
            // was set back to true.
            if (!mConsentProviderUMP.ready) {
                this.mCallManageConsentAfterConsentProviderReady = true;
                this.mShouldCallManageConsent = true;
                return;
            }

            // Assumes failure until handleServerResponse proves otherwise, so a JSON error also
            // leaves the fallback path active.
            this.mFailedToConnect = true;
            response = handleServerResponse(this.mConsentResponsePair);
        } catch (JSONException e) {
            Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
            handleServerFailure();
        }
        // Set after an answer that is no JSON too, so the provider switches never see null.
        this.mConsentProviderType = mConsentProviderUMP.inUse ? ConsentProviderType.UMP : ConsentProviderType.TTP;

        ConsentFormType consentFormTypeToShow;

        Log.d("TTPCachedListenableConsentState", "serverLoadWasAttempted:: ");
        // Set before any setConsent below, so consent changes from here on count as happening
        // after a server load attempt.
        mConsentState.serverLoadAttempted = true;
        // The fallback runs only after a failure with no decided consent. A consent that is
        // already known is kept as it is.
        if (mFailedToConnect && mConsentState.consentType == ConsentType.UNKNOWN) {
            // fall back to the cached consent, then to an implicit default
            String cachedConsentMode = mConsentState.localStorage.getString("psdkLocalConsentMode");
            ConsentType cachedConsentType = ConsentType.fromString(cachedConsentMode);
            JurisdictionType cachedJurisdiction = JurisdictionType.fromString(mConsentState.localStorage.getString("cachedJurisdiction"));
            ConsentSource cachedSource = cachedConsentMode != null ? ConsentSource.Cache : ConsentSource.DefaultImplicit;
            // The cached consent is used only when the jurisdiction stored with it matches the
            // current one. Its source is Cache when a stored mode exists and DefaultImplicit
            // otherwise.
            if (cachedJurisdiction == mConsentState.jurisdiction) {
                mConsentState.setConsent(cachedConsentType, cachedJurisdiction, cachedSource);
            }
            // The last resort is UA for an under-age audience and NPA otherwise, both marked
            // DefaultImplicit, so onConsentStateChanged does not send them to the server.
            if (mConsentState.consentType == ConsentType.UNKNOWN) {
                if (mConsentState.audience.isUnderAge()) {
                    mConsentState.setConsent(ConsentType.UA, mConsentState.jurisdiction, ConsentSource.DefaultImplicit);
                } else {
                    mConsentState.setConsent(ConsentType.NPA, mConsentState.jurisdiction, ConsentSource.DefaultImplicit);
                }
            }
        } else {
            Log.d("TTPCachedListenableConsentState", "notifyConsentChanged:: ");
            // After a successful answer, the consent state's listeners, this object included, are
            // told once of a decided consent with source Server.
            if (mConsentState.serverLoadAttempted && mConsentState.consentType != ConsentType.UNKNOWN) {
                for (int i = 0, size = mConsentState.listeners.size(); i < size; i++) {
                    mConsentState.listeners.get(i).onConsentStateChanged(ConsentSource.Server);
                }
            }
        }

        // For example, consent still needed with no-ads purchased gives NO_PURCHASE, still needed
        // without that purchase gives ANY, and not needed gives NONE.
        consentFormTypeToShow = isConsentNeeded() ?
                (mNoAdsPurchased ? ConsentFormType.NO_PURCHASE : ConsentFormType.ANY) : ConsentFormType.NONE;
        sendRemoteConsentReadyEvent(response, consentFormTypeToShow);
        if (ConsentFormType.NONE != consentFormTypeToShow) {
            notifyConsentFormWillBeShown();
        }
        forwardToConsentFormIfNeeded(consentFormTypeToShow);
        // When a form will be shown, startup is instead released from onConsentStateChanged once
        // the user has answered.
        if (consentFormTypeToShow == ConsentFormType.NONE && !mStartup.isReady()) {
            mConsentStartupPrerequisite.prerequisiteFulfilled();
        }
    }

    /**
     * Each listener runs on a new thread, so the order in which they run is not fixed.
     */
    public void notifyConsentFormWillBeShown() {
        for (PrivacySettings.ConsentFormListener formListener : this.mConsentFormListeners) {
            new Thread(formListener::onConsentFormWillBeShown).start();
        }
    }

    /**
     * Called with the source of each consent change. A change that differs from what the server
     * last implied, and that is not an implicit default, is sent to the server. Once consent is no
     * longer needed, listeners and the delegate are told, startup is released and the process-done
     * message is sent once.
     */
    @Override
    public void onConsentStateChanged(ConsentSource source) {
        Log.d(TAG, "onConsentStateChanged:: ");
        // For example, a user choosing PA after the server implied UNKNOWN is sent to the server,
        // while applying the server's own value (states equal) is not echoed back.
        if ((mConsentState.consentType != mServerConsentState.consentType || mConsentState.jurisdiction != mServerConsentState.jurisdiction) && source != ConsentSource.DefaultImplicit) {
            sendServerData();
        }

        // Nothing is announced while a form is still needed, or after a failure while consent is
        // still undecided; isConsentNeeded is false after a failure.
        if (!isConsentNeeded()) {
            synchronized (mPrivacySettingsListeners) {
                for (PrivacySettings.Listener listener : mPrivacySettingsListeners) {
                    listener.onConsentUpdate();
                }
            }

            // Set so that listeners registering later still receive onConsentUpdate in
            // addListener.
            mConsentChangeCalled = true;
            if (null != mPrivacySettingsDelegate) {
                Log.d("TTPUnityPrivacySettingsDelegate", "onConsentUpdate:");
                ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).unityBridge.unitySendMessage("OnConsentUpdate", "");
            }

            if (!mNotifiedConsentProcessDone) {
                if (!mStartup.isReady()) {
                    mConsentStartupPrerequisite.prerequisiteFulfilled();
                }
                notifyConsentProcessDoneIfNeeded();
            }
        }

        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.CONSENT_NEEDED, isConsentNeeded());
        TTPBreadCrumbs.writeBreadCrumb("consentFinished");
    }

    /**
     * The done flag is set only when a delegate exists. With no delegate this method does nothing
     * and is tried again on later changes.
     */
    private void notifyConsentProcessDoneIfNeeded() {
        if (mNotifiedConsentProcessDone) return;

        if (null != mPrivacySettingsDelegate) {
            Log.v(TAG, "TTPConsentManagerImpl::consent process done with consent: " + mConsentState.consentType.toString() + " jurisdiction:" + mConsentState.jurisdiction.toString());
            ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).unityBridge.unitySendMessage("OnConsentProcessDone", "");
            mNotifiedConsentProcessDone = true;
        }
    }

    @Override
    public void onForgetMe() {
        if (null != mPrivacySettingsDelegate) {
            Log.d("TTPUnityPrivacySettingsDelegate", "onForgetMe:");
            ((UnityPrivacySettingsDelegate) mPrivacySettingsDelegate).unityBridge.unitySendMessage("OnForgetMe", "");
        }
    }

    /**
     * The timer is restarted on every resume. Only the first resume starts the full consent flow;
     * later resumes retry the user id while mConnected is true.
     */
    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.d(TAG, "onResume:: connected - " + mConnected);

        createGetUserIDTimer();

        if (!mManageConsentCalledFromOnResume) {
            mManageConsentCalledFromOnResume = true;
            getAdInfoAndManageConsent();
        } else if (mConnected) {
            getUserIdFromServer();
        }
    }

    /**
     * Re-enters manageConsent after a server send finishes, so work that waited for postponed data
     * can continue. The jurisdictions are given this object as a listener in setup.
     */
    @Override
    public void onServerActionFinished() {
        manageConsent();
    }

    /**
     * Stops the foreground timer. If no user id is known yet, the same request is queued as
     * background work that needs a network connection. The API level check matches
     * java.time.Duration, which is only available from API 26.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop:: ");
        stopGetUserIDTimer();
        if (userIdIsEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            String paramsJson = "";
            try {
                paramsJson = createRequestParametersJson().toString();
            } catch (JSONException e) {
                Log.e(TAG, "failed createRequestParametersJson-" + e.getMessage());
            }

            Data data = new Data.Builder()
                    .putString("jsonParamsKey", paramsJson)
                    .putString("urlParamsKey", createServerUrlString())
                    .putInt("timeoutParamsKey", SERVER_REQUEST_TIMEOUT)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TTPUserIdWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, java.time.Duration.ofSeconds(TTID_BG_RETRY_TIMEOUT))
                    .build();
            // Unique work with APPEND: a new request is chained after any queued one of the same
            // name instead of replacing it.
            WorkManager.getInstance(mAppInfo.getActivity()).enqueueUniqueWork("TTPUserIdWorker", ExistingWorkPolicy.APPEND, request);
            Log.d(TAG, "onStop:: user id is empty, bckg work request was scheduled");
        }
    }

    /**
     * A listener added after a consent update has already been announced gets onConsentUpdate at
     * once, on a new thread, so it does not miss the event.
     */
    public void addListener(PrivacySettings.Listener listener) {
        synchronized (mPrivacySettingsListeners) {
            mPrivacySettingsListeners.add(listener);
        }

        if (mConsentChangeCalled) {
            new Thread(listener::onConsentUpdate).start();
        }
    }

    @Override
    public void registerToTTID(TTIDProvider.Listener listener) {
        mTTIDListeners.add(listener);
        // A known id is delivered at once, on the caller's thread. The set ignores a listener
        // registered twice.
        if (!userIdIsEmpty()) {
            listener.onReceivedTTID(mUserId);
        }
    }

    /**
     * Starts a new thread for each call, with no pooling.
     */
    public void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Only CCPA and GDPR send anything; other jurisdictions are ignored. A GDPR send without an
     * advertising id is marked as postponed and is retried by manageConsent.
     */
    public void sendServerData() {
        JurisdictionType jurisdiction = mConsentState.jurisdiction;
        if (jurisdiction == JurisdictionType.CCPA) {
            consentJurisdictionCCPA.sendDataToServer();
        } else if (jurisdiction == JurisdictionType.GDPR) {
            if (consentJurisdictionGDPR.advertisingId == null) {
                Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
                consentJurisdictionGDPR.localStorage.setBoolean("failedServerData", true);
            } else {
                new Thread(new SendConsentDataRunnable(consentJurisdictionGDPR)).start();
            }
        }
    }

    /**
     * Keeps the current jurisdiction and changes only the consent type.
     */
    public void setConsent(ConsentType consentType) {
        mConsentState.setConsent(consentType, mConsentState.jurisdiction);
    }

    /**
     * The order of steps matters. Services and state come first; then UMP and TTP providers; then
     * a first manageConsent call; then the form web view and the two jurisdictions, which need the
     * form; and last the connectivity receiver.
     */
    public void setup(TTPServiceManager.ServiceMap service, AudienceInfo audience, JSONObject serviceInit,
                      JSONObject extensionInit, boolean noAdsPurchased, PrivacySettingsDelegate delegate) {
        mAppInfo = service.getService(TTPAppInfo.class);
        mPopupNotifier = service.getService(PopupNotifier.class);
        mStartup = service.getService(TTPStartup.class);
        mAnalytics = service.getService(Analytics.class);
        mLocalStorage = service.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = service.getService(TTPHttpConnectorFactory.class);
        // Resets the one-shot flags, so a fresh setup runs the full consent flow again.
        mNotifiedConsentProcessDone = false;
        mManageConsentCalledFromOnResume = false;
        mShouldCallManageConsent = true;

        this.mAudience = audience;
        mConsentFormListeners = new ArrayList<>();

        mConsentState = new CachedConsentState(mLocalStorage, mAudience);
        // Adds this object to the listeners that manageConsentOperation notifies with
        // ConsentSource.Server.
        mConsentState.listeners.add(this);

        mServerConsentState = new ServerConsentState();

        this.mPrivacySettingsDelegate = delegate;
        this.mNoAdsPurchased = noAdsPurchased;

        if (mAnalytics != null) mAnalytics.setTTIDProvider(this);
        service.getService(TTPAppLifeCycleMgr.class).register(this);

        // Created here so startup can wait for the consent result.
        mConsentStartupPrerequisite = mStartup.createStartupPrerequisite();

        mGetUserIDExecutionPool = Executors.newSingleThreadExecutor();

        // A user id stored from an earlier run is reused, so getUserIdFromServer and onStop skip
        // requesting one.
        mUserId = mLocalStorage.getString(TT_USER_ID);
        Log.d(TAG, "userId=" + mUserId);
        mServerDomain = serviceInit.optString("serverDomain", DEFAULT_SERVER_DOMAIN);
        Log.d(TAG, "serverDomain=" + mServerDomain);
        mStore = extensionInit.optString("store", "google");

        service.getService(TTPConfiguration.class).getConfiguration("additionalConfig");

        // UMP readiness is reported through this callback. It re-runs manageConsent only if an
        // earlier operation stopped to wait for UMP, and clears the flag first so the re-run
        // happens once.
        mConsentProviderUMP = new UmpConsentProvider(mAppInfo, mConsentState, mStore, () -> {
            Log.d(TAG, "manageConsentUMPPostProcess:mCallManageConsentAfterConsentUMPReady=" + mCallManageConsentAfterConsentProviderReady);

            if (mCallManageConsentAfterConsentProviderReady) {
                mCallManageConsentAfterConsentProviderReady = false;
                manageConsent();
            }
        });

        // TTP popups are used unless the service init turns them off.
        boolean useTTPGDPRPopupsInEU = serviceInit.optBoolean(CONFIG_KEY_PSDK_USE_TTP_GDPR_POPUPS, true);
        mConsentProviderTTP = new TtpConsentProvider(mAppInfo, mConsentState, mStore, useTTPGDPRPopupsInEU);
        mConsentProviderUMP.analytics = mAnalytics;
        mConsentProviderUMP.audience = audience;
        mConsentProviderUMP.popupNotifier = mPopupNotifier;
        mConsentProviderTTP.analytics = mAnalytics;
        mConsentProviderTTP.audience = audience;
        mConsentProviderTTP.popupNotifier = mPopupNotifier;
        // At this point mAdInfoReceived is still false, so manageConsent only prepares UMP and
        // returns before it touches the jurisdictions, which are created further down.
        manageConsent();

        // Setting the age can lift the MIXED_UNKNOWN block in shouldSendConsentRequest, so
        // manageConsent is retried then.
        mAudience.ageSetListeners.add(this::manageConsent);

        TTPFormWebView formWebView = createFormWebView();
        // Popups paused when the explicit form was shown are resumed on any form response. A
        // "showWebViewFailed" response falls back to NPA consent.
        formWebView.setDelegate(response -> {
            if (mPopupNotifier != null) {
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
            }

            try {
                if (response.has("type") && response.getString("type").equals("showWebViewFailed")) {
                    setConsent(ConsentType.NPA);
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to parse action: " + response.toString() + " - " + e.getMessage());
            }
        });

        mExplicitConsentForm = new ExplicitConsentForm(mAppInfo, serviceInit.optString("consentFormVersion",
                "NA"), formWebView);
        // Both jurisdictions receive this object twice, as the owner and as the listener through
        // which onServerActionFinished is called back.
        consentJurisdictionGDPR = new GdprConsentJurisdiction(service, noAdsPurchased, this, mStore, mServerDomain, mConsentState, this, mExplicitConsentForm);
        consentJurisdictionCCPA = new CcpaConsentJurisdiction(service, this, mStore, mServerDomain, mConsentState, this);
        consentJurisdictionGDPR.setFormWebView(formWebView);
        consentJurisdictionCCPA.setFormWebView(formWebView);

        mConsentProviderUMP.gdprJurisdiction = consentJurisdictionGDPR;
        mConsentProviderUMP.ccpaJurisdiction = consentJurisdictionCCPA;
        mConsentProviderTTP.gdprJurisdiction = consentJurisdictionGDPR;
        mConsentProviderTTP.ccpaJurisdiction = consentJurisdictionCCPA;

        Activity activity = mAppInfo.getActivity();
        mConnectivityReceiver = new ConnectivityChangeReceiver(this);
        // The connectivity receiver is registered on the activity, and onDestroy unregisters it
        // from the same activity.
        activity.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        TTPBreadCrumbs.writeBreadCrumb("consentBegin");
    }

    @Override
    public void onDestroy() {
        // The receiver registered in setup holds this service and its activity.
        mAppInfo.getActivity().unregisterReceiver(mConnectivityReceiver);
    }

    /**
     * Under UMP, the server's settings URL and the delegate are passed to the UMP provider. Under
     * TTP, the settings dialog opens only when consent is NPA or PA; UNKNOWN, UA or NE only log an
     * error.
     */
    public void showPrivacySettings() {
        Log.d(TAG, "showPrivacySettings:");

        switch (mConsentProviderType) {
            case UMP:
                mConsentProviderUMP.showPrivacySettings(mServerPrivacySettingsUrl, mPrivacySettingsDelegate);
                break;

            default: // TTP
                Log.d("ConsentProviderTTP", "showPrivacySettings::");
                ConsentType consentType = mConsentProviderTTP.consentState.consentType;
                if (consentType != ConsentType.NPA && consentType != ConsentType.PA) {
                    Log.e("ConsentProviderTTP", "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentProviderTTP.consentState.consentType.toString());
                    return;
                }
                mConsentProviderTTP.showPrivacySettings(mServerPrivacySettingsUrl, mPrivacySettingsDelegate, null);
        }
    }
}
