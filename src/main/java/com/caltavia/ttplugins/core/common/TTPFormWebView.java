/*
 * Shows a web form in a full-screen dialog and turns the page's single JSON answer into a
 * callback. show stores the activity, the listener and the dialog on the UI thread. postMessage is
 * reached from page scripts or from a load error, and it reads those fields back, so it needs a
 * show first. A new show replaces the stored listener and dialog.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A privacy form page shown full screen over the game. The page answers through
 * TTPFormWebView.postMessage(json); the answer, or {"type":"showWebViewFailed"} when the page can't
 * load, closes the form and goes to the listener of that show, then to the delegate.
 */
public class TTPFormWebView {
    public interface Delegate {
        void onFormAction(JSONObject action);
    }

    private final String store;
    private Delegate delegate;
    private Delegate actionListener;
    private Activity activity;
    private Dialog dialog;

    public TTPFormWebView(String store) {
        this.store = store;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void show(Activity activity, String url, Delegate actionListener) {
        // All view work runs on the UI thread, since show may be called from any thread.
        activity.runOnUiThread(() -> {
            this.activity = activity;
            this.actionListener = actionListener;
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach postMessage through the global name TTPFormWebView; only methods
            // marked @JavascriptInterface are callable from the page.
            webView.addJavascriptInterface(this, "TTPFormWebView");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only a main-frame failure closes the form; a failing image or script inside
                    // the page leaves it open.
                    if (request.isForMainFrame()) postMessage("{\"type\":\"showWebViewFailed\"}");
                }
            });
            dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
            // Not cancelable, so the back key can't close the form without an answer.
            dialog.setCancelable(false);
            dialog.setContentView(webView);
            dialog.show();
            // Appends store as a query parameter, e.g. a url ending in ?lang=en is loaded ending
            // in ?lang=en&store= followed by the store value.
            webView.loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("store", store).toString());
        });
    }

    @JavascriptInterface
    public void postMessage(String json) {
        // JavascriptInterface calls arrive on a WebView background thread, so the dialog work
        // moves to the UI thread.
        activity.runOnUiThread(() -> {
            // A null dialog means this form has already answered. A second message, or an error
            // arriving after the answer, is dropped, so the first message wins.
            if (dialog == null) return;
            dialog.dismiss();
            dialog = null;
            try {
                JSONObject action = new JSONObject(json);
                // The listener passed to show hears the answer first, then the delegate from
                // setDelegate.
                if (actionListener != null) actionListener.onFormAction(action);
                if (delegate != null) delegate.onFormAction(action);
            } catch (JSONException e) {
                // Malformed JSON still closes the form but reaches no listener.
                Log.e("TTPFormWebView", "postMessage: " + json + " - " + e.getMessage());
            }
        });
    }
}
