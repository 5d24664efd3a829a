package com.caltavia.ttplugins.privacysettings.consent;

/** Where the consent service reports to the game (Unity: UnityPrivacySettingsDelegate). */
public interface PrivacySettingsDelegate {
}
