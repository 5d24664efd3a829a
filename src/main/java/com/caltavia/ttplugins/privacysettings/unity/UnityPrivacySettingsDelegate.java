package com.caltavia.ttplugins.privacysettings.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.privacysettings.consent.ConsentFormType;
import com.caltavia.ttplugins.privacysettings.consent.PrivacySettingsDelegate;

/** Tells Unity of consent: the messages TTPConsent sends, and which consent form Unity should show. */
public class UnityPrivacySettingsDelegate implements PrivacySettingsDelegate {
    public final TTPUnityMessenger unityBridge;

    public UnityPrivacySettingsDelegate(TTPUnityMessenger unityBridge) {
        this.unityBridge = unityBridge;
    }

    public void forwardConsentFormType(ConsentFormType consentFormType) {
        unityBridge.unitySendMessage("OnConsentFormType", consentFormType.value);
    }
}
