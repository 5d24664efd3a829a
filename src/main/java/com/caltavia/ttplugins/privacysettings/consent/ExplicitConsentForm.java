package com.caltavia.ttplugins.privacysettings.consent;

import android.app.Activity;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFormWebView;

/** The TTP GDPR consent form: the server's form page, shown in the form web view. */
public class ExplicitConsentForm {
    public static class FormInfo {
        public volatile String url;
        public volatile String version;

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public final FormInfo serverFormInfo = new FormInfo();
    public final FormInfo defaultFormInfo = new FormInfo();
    private final TTPFormWebView formWebView;
    /** Gets the form's answer (GdprConsentJurisdiction sets it). */
    TTPFormWebView.Delegate answerListener;

    public ExplicitConsentForm(TTPAppInfo appInfo, String defaultFormVersion, TTPFormWebView formWebView) {
        defaultFormInfo.version = defaultFormVersion;
        this.formWebView = formWebView;
    }

    /** True when the form is being shown: it needs the network and a form URL from the server. */
    public boolean show(boolean networkAvailable, Activity activity) {
        String url = serverFormInfo.url;
        if (!networkAvailable || url == null) return false;
        formWebView.show(activity, url, answerListener);
        return true;
    }
}
