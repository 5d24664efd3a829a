package com.caltavia.ttplugins.privacysettings.consent;

/** Which consent form the game should show, if any. */
public enum ConsentFormType {
    NONE("none"),
    ANY("any"),
    NO_PURCHASE("noPurchase");

    public final String value;

    ConsentFormType(String value) {
        this.value = value;
    }
}
