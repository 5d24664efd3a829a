/*
 * Keeps the latest eCPM value for each of four ad formats and serves it through getECPM. On every
 * app resume a new background thread downloads a JSON document from the configured server. Each
 * value present in that document replaces the in-memory field and is saved to local storage. When
 * the download returns null or the body is not valid JSON, all four fields are reloaded from
 * storage instead, so the last known values survive offline starts. Until the first fetch
 * completes, getECPM returns 0.
 */
package com.caltavia.ttplugins.ecpm;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPEcpmService implements ECPMService, TTPService {

  public double rewardedEcpm = 0.0;
  public double interstitialEcpm = 0.0;
  public double bannersEcpm = 0.0;
  public double openAdsEcpm = 0.0;
  public TTPAppInfo appInfo;

  public TTPHttpConnectorFactory httpConnectorFactory;

  public TTPLocalStorage localStorage;

  public String serverDomain;

  public TTPEcpmService() {
  }

  public TTPEcpmService(final TTPServiceManager.ServiceMap serviceMap, JSONObject params) {
    Log.d("TTPEcpmService", "Ecpm start.");
    appInfo = serviceMap.getService(TTPAppInfo.class);
    // Local storage is the fallback source when the server gives nothing usable, and it uses the
    // same key names as the server JSON.
    localStorage = new TTPLocalStorage(appInfo.getActivity());

    httpConnectorFactory =
      serviceMap.getService(TTPHttpConnectorFactory.class);

    TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
    // Only onResume is overridden, so each resume triggers a fetch and no other lifecycle event
    // affects this service.
    lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
      @Override
      public void onResume(TTPSessionMgr.SessionState sessionState) {
        TTPEcpmService.this.onResume(sessionState);
      }
    });
    TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
    JSONObject ecpmConfig = configuration.getConfiguration("ecpm");
    // The request path is appended directly to this value, so a configured domain must end with a
    // slash, as the default does.
    serverDomain = ecpmConfig.optString("serverDomain", "https://ttplugins.ttpsdk.info/");
  }

  /**
   * A new instance runs on its own thread for each resume and writes the four eCPM fields that
   * getECPM reads.
   */
  class CommandExecutor implements Runnable {

    @Override
    public void run() {
      HttpConnector connector = httpConnectorFactory.createHttpConnector();
      // The URL is serverDomain + "ecpms/google/" + the app id, and a null return from
      // startDownload is treated as a failed download.
      String data = connector.startDownload(serverDomain + "ecpms/google/" + appInfo.getAppId());
      if (data == null) {
        bannersEcpm = localStorage.getFloat("bannersEcpmValue", 0);
        interstitialEcpm = localStorage.getFloat("interstitialEcpmValue", 0);
        rewardedEcpm = localStorage.getFloat("rewardedAdsEcpmValue", 0);
        openAdsEcpm = localStorage.getFloat("openAdsEcpmValue", 0);
      } else {
        Log.d("TTPEcpmService", "onResume:data=" + data);
        JSONObject ecpmConf = parseJson(data);
        if (ecpmConf != null) {
          // A key missing from the response leaves that field and its stored value unchanged
          // rather than resetting them to zero.
          if (ecpmConf.has("bannersEcpmValue")) {
            bannersEcpm = ecpmConf.optDouble("bannersEcpmValue", 0d);
            // Values are stored as float, so a fallback read can differ slightly from the double
            // received; for example, 0.1 comes back as about 0.10000000149.
            localStorage.setFloat("bannersEcpmValue", (float) bannersEcpm);
          }
          if (ecpmConf.has("interstitialEcpmValue")) {
            interstitialEcpm = ecpmConf.optDouble("interstitialEcpmValue", 0d);
            localStorage.setFloat("interstitialEcpmValue", (float) interstitialEcpm);
          }
          if (ecpmConf.has("rewardedAdsEcpmValue")) {
            rewardedEcpm = ecpmConf.optDouble("rewardedAdsEcpmValue", 0d);
            localStorage.setFloat("rewardedAdsEcpmValue", (float) rewardedEcpm);
          }
          if (ecpmConf.has("openAdsEcpmValue")) {
            openAdsEcpm = ecpmConf.optDouble("openAdsEcpmValue", 0d);
            localStorage.setFloat("openAdsEcpmValue", (float) openAdsEcpm);
          }
        } else {
          Log.e("TTPEcpmService", "Failed to parse ECPM config");
          bannersEcpm = localStorage.getFloat("bannersEcpmValue", 0);
          interstitialEcpm = localStorage.getFloat("interstitialEcpmValue", 0);
          rewardedEcpm = localStorage.getFloat("rewardedAdsEcpmValue", 0);
          openAdsEcpm = localStorage.getFloat("openAdsEcpmValue", 0);
        }
      }
    }
  }

  /**
   * Returns null instead of throwing on malformed input, so callers must check for null, as run
   * does.
   */
  private JSONObject parseJson(String data) {
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(data);
    } catch (JSONException e) {
      Log.e("TTPEcpmService", "failed to parse json, exception: " + e.getMessage());
    }
    return jsonObject;
  }

  @Override
  public String getServiceVersion() {
    return TTPUtils.parseServiceVersion("0.0.0.0.110");
  }

  public void onResume(TTPSessionMgr.SessionState sessionState) {
    Thread commandExecutor = new Thread(new CommandExecutor());
    commandExecutor.start();
  }

  @Override
  public double getECPM(TTPMonetizationType monetizationType) {
    // Any monetization type not listed returns 0.0.
    switch (monetizationType) {
      case TTP_BANNERS:
        return bannersEcpm;
      case TTP_INTERSTITIAL:
        return interstitialEcpm;
      case TTP_RV:
        return rewardedEcpm;
      case TTP_OPEN_ADS:
        return openAdsEcpm;
      default:
        return 0.0d;
    }
  }
}
