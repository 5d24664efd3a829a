/*
 * Maintains a set of app bundle ids reported by the server for the user's TTID, which isLocalApp
 * uses to tell whether a bundle counts as installed. The set is loaded from local storage at
 * construction, then merged with server results by fetchInstalledApps. That method runs on
 * background threads started on new sessions and when a TTID arrives. A successful fetch persists
 * the merged set and notifies registered listeners. A flag guarded by this object's lock limits
 * server requests to one per session.
 */
package com.caltavia.ttplugins.elephant;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPElephantImpl implements Elephant, TTIDProvider.Listener {

    /**
     * Guarded by its own monitor in addListener and notifyListeners, separate from the lock on
     * this object.
     */
    public final LinkedList<Listener> listeners;
    public final TTPAppInfo appInfo;
    public final PrivacySettings privacySettings;
    public final TTPHttpConnectorFactory httpConnectorFactory;
    public final TTPLocalStorage localStorage;
    public final String serverDomain;
    public Set<String> installedApps;
    public String ttId;

    /**
     * Set to true once a request is about to be sent, and cleared by ElephantLifeCycleListener on
     * each new session after app start.
     */
    public boolean fetchedThisSession = false;

    public TTPElephantImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject params) {
        Log.d("TTPElephantImpl", "Elephant start.");


        appInfo = serviceMap.getService(TTPAppInfo.class);
        localStorage = new TTPLocalStorage(appInfo.getActivity());
        installedApps = localStorage.getStringSet("installedApps");
        if (installedApps != null) {
            Log.d("TTPElephantImpl", "installedApps " + installedApps.toString());
        }
        listeners = new LinkedList<>();

        httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(new ElephantLifeCycleListener(this));

        privacySettings = serviceMap.getService(PrivacySettings.class);
        // The privacy settings object is cast to TTIDProvider to subscribe, so onReceivedTTID
        // later starts a fetch once an id is available.
        if (privacySettings != null) {
            ((TTIDProvider) privacySettings).registerToTTID(this);
        }
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject elephantConfig = configuration.getConfiguration("elephant");
        // There is no default domain, so when it is unset postData receives a null URL.
        serverDomain = elephantConfig.optString("serverDomain", null);
    }

    public final void fetchInstalledApps() {

        // Asks the provider directly when onReceivedTTID has not yet delivered an id.
        if (ttId == null) {
            ttId = privacySettings != null ? ((TTIDProvider) privacySettings).getTTID() : null;
        }

        // These early returns happen before the flag is set, so a later resume or TTID arrival in
        // the same session can still trigger the request.
        if (ttId == null) {
            Log.d("TTPElephantImpl", "requestServerForInstalledApps - can't send server request, don't have TTID yet");
            return;
        }
        if (ttId.equals("anonymous")) {
            Log.d("TTPElephantImpl", "requestServerForInstalledApps - can't send server request, TTID is anonymous");
            return;
        }

        // The check and the set happen under one lock, so when several threads start together only
        // the first proceeds and the others return.
        synchronized (this) {
            if (fetchedThisSession) {
                Log.d("TTPElephantImpl", "requestServerForInstalledApps - already try to fetch this session");
                return;
            }
            // From here every exit, including a non-200 reply, a null body or bad JSON, leaves the
            // flag set, so no retry happens until the next new session.
            fetchedThisSession = true;
        }
        if (installedApps == null) {
            installedApps = new HashSet<>();
        }
        try {
            if (httpConnectorFactory != null) {
                HttpConnector connector = httpConnectorFactory.createHttpConnector();
                JSONObject json = new JSONObject();
                json.put("ttId", ttId);
                // Posts a JSON body holding only the ttId to the register endpoint for this app
                // id.
                Pair<Integer, String> response = connector.postData(serverDomain != null ? serverDomain + "/elephant/register/google/" + appInfo.getAppId() : null, json.toString(), 4000, true);
                if (response == null || response.first != HttpURLConnection.HTTP_OK || response.second == null) {
                    Log.e("TTPElephantImpl", "server returned null response");
                    return;
                }

                json = new JSONObject(response.second);

                JSONArray jsonArray = json.optJSONArray("installedApps");
                // Ids are only added and never removed, so an app dropped from the server list
                // stays in the set; storage and listeners are updated only when the array is
                // present.
                if (jsonArray != null) {
                    synchronized (this) {
                        String bundle;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            bundle = jsonArray.getString(i);
                            if (bundle != null) {
                                installedApps.add(bundle);
                            }
                        }
                    }
                    if (installedApps != null) {
                        Log.d("TTPElephantImpl", "updateInstalledApps installedApps " + installedApps.toString());
                    }
                    localStorage.setStringSet("installedApps", installedApps);

                    notifyListeners();
                } else {
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e("TTPElephantImpl", "faled to parse json response. Exception - " + e.getMessage());
            e.printStackTrace();
        }
    }

    public final void notifyListeners() {
        // Listeners are called on the fetch thread while the listeners lock is held.
        synchronized (listeners) {
            Iterator<Listener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Listener listener = iterator.next();
                listener.onInstalledAppsUpdated();
            }
        }
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (listeners) {
            Log.v("TTPElephantImpl", "addListener: " + listener.getClass().getSimpleName());
            listeners.add(listener);
        }
    }

    @Override
    public boolean isLocalApp(String bundle) {
        synchronized (this) {
            // The app's own id always counts as local, whether or not the server listed it.
            if (bundle != null && bundle.equals(appInfo.getAppId())) {
                return true;
            } else {
                boolean isLocal = installedApps != null && installedApps.contains(bundle);
                Log.v("isLocalApp", "isLocalApp, bundle is:" + bundle + " is local: " + (isLocal ? "yes" : "no"));
                return isLocal;
            }
        }
    }


    @Override
    public void onReceivedTTID(String ttId) {
        // Stored before the fetch starts, so fetchInstalledApps uses this id rather than asking
        // the provider.
        this.ttId = ttId;
        Log.d("TTPElephantImpl", "Elephant onReceivedTTID");
        Runnable updateInstalledApps = new InstalledAppsFetchTask(this);
        Thread schedule = new Thread(updateInstalledApps);
        schedule.start();
    }
}
