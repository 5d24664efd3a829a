/*
 * Sets up the Google Mobile Ads SDK as the mediation layer and holds back ad loads until it is
 * ready. initializeMediation runs once per instance: it registers lifecycle hooks for an optional
 * debug button, then on an IO coroutine reads the AdMob app ID from the manifest, builds an
 * InitializationConfig with any deferred RequestConfiguration, and calls MobileAds.initialize.
 * When the adapters finish, any configuration still deferred is applied and adapter statuses are
 * logged. Then, on the main thread, loads queued through runWhenAdMobReady are released before the
 * listener is told. setMobileAsConfig may come before or after init; before init, its
 * configuration waits in pendingRequestConfiguration.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import com.google.android.libraries.ads.mobile.sdk.MobileAds
import com.google.android.libraries.ads.mobile.sdk.common.AgeRestrictedTreatment
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener
import com.google.android.libraries.ads.mobile.sdk.common.RequestConfiguration
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus
import com.google.android.libraries.ads.mobile.sdk.initialization.OnAdapterInitializationCompleteListener
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPMediationProvider {
    companion object {
        private const val ADMOB_APP_ID_META_DATA_KEY = "com.google.android.gms.ads.APPLICATION_ID"

        /**
         * This lock guards isAdMobReady and pendingLoads together. Both live in the companion, so
         * readiness is shared by every instance in the process.
         */
        private val pendingLoadsLock = Any()
        private var isAdMobReady = false
        /**
         * Entries are keyed by requester, so a second call from the same requester before
         * readiness replaces its earlier load instead of queuing both.
         */
        private val pendingLoads = mutableMapOf<Any, () -> Unit>()

        /**
         * Runs load at once if AdMob is ready, otherwise stores it for onAdMobReady. The flag is
         * read under the lock, but load runs after the lock is released, so caller code never runs
         * while the lock is held.
         */
        fun runWhenAdMobReady(requester: Any, load: () -> Unit) {
            val runNow: Boolean
            synchronized(pendingLoadsLock) {
                runNow = isAdMobReady
                if (!runNow) {
                    pendingLoads[requester] = load
                }
            }
            if (runNow) {
                load()
            }
        }

        /**
         * Sets the flag, then snapshots and clears the queue in one locked step, so each queued
         * load runs exactly once. Any call after this sees the flag and runs directly. The loads
         * run on the calling thread, which here is the main thread via the Handler post.
         */
        internal fun onAdMobReady() {
            val loadersToStart: List<() -> Unit>
            synchronized(pendingLoadsLock) {
                isAdMobReady = true
                loadersToStart = pendingLoads.values.toList()
                pendingLoads.clear()
            }
            loadersToStart.forEach { it() }
        }

        private const val TAG = "TTPMediationProviderImpl"
    }

    // Request configuration deferred until the mediation is initialized.
    val pendingRequestConfiguration = AtomicReference<RequestConfiguration?>(null)

    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    private val additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
    /**
     * Set from the "admobDebugger" key of additionalConfig in initializeMediation, defaulting to
     * false when the key is absent.
     */
    private var shouldShowDebugger: Boolean = false
    private val appLifeCycleMgr: TTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
    /**
     * Holds the button while it is on screen; null means none is shown. addDebugButton checks this
     * to avoid adding a second button.
     */
    private var admobDebuggerButton : Button? = null

    // Ensure MobileAds.initialize() is called only once.
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    /**
     * At most one pending delayed task is kept: a new timer is made on each resume and cancelled
     * on pause.
     */
    private var debugButtonTimer : Timer? = null

    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        // Prevent a second call from re-initializing the SDK.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        TTPBreadCrumbs.writeBreadCrumb("mediationInit: AdMob")

        shouldShowDebugger = additionalConfig.optBoolean("admobDebugger", false)

        appLifeCycleMgr.register(object : AppLifeCycleOptionalListener() {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                if (shouldShowDebugger) {
                    // The previous timer is cancelled before a new one is made, so repeated
                    // resumes do not stack several button tasks.
                    debugButtonTimer?.cancel()
                    debugButtonTimer = Timer()
                    // after 3 seconds add a debug button
                    debugButtonTimer?.schedule(DebugButtonTimerTask(this@TTPMediationProviderImpl), 3000)
                }
            }
            override fun onPaused() {
                debugButtonTimer?.cancel()
                debugButtonTimer = null
                // The button sits inside a RelativeLayout added to the content view, so removing
                // the button's parent from its own parent takes out the whole wrapper. Clearing
                // the field lets the next resume add a fresh button.
                admobDebuggerButton?.let {
                    (it.parent.parent as ViewGroup).removeView(it.parent as View)
                    admobDebuggerButton = null
                }
            }
        })

        // The initialization runs on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            // Stopped inside the completion callback, so the measured time covers SDK and adapter
            // initialization, not just this coroutine.
            Stopwatch.getStopwatchInstance().start("MediationInit")

            val context = mAppInfo.activity!!
            // Throws IllegalStateException inside the coroutine when the manifest has no app ID,
            // so initialize is never reached.
            val admobAppId = resolveAdMobAppId(context)
            val initConfigBuilder = InitializationConfig.Builder(admobAppId)

            // Apply any request configuration set via setMobileAsConfig before MobileAds.initialize().
            pendingRequestConfiguration.get()?.let {
                initConfigBuilder.setRequestConfiguration(it)
            }

            val initConfig = initConfigBuilder.build()

            // Initialize the Google Mobile Ads SDK using InitializationConfig.
            MobileAds.initialize(context, initConfig, object : OnAdapterInitializationCompleteListener {
                override fun onAdapterInitializationComplete(initializationStatus: InitializationStatus) {
                    // Flush any request configuration deferred before initialization.
                    pendingRequestConfiguration.getAndSet(null)?.let {
                        MobileAds.setRequestConfiguration(it)
                    }

                    val statusMap = StringBuilder()
                    Log.d(TAG, "initAdmob: AdMob initialization complete")
                    // Each adapter with a non-null status adds one line, e.g. "Adapter:X, status:
                    // ..., state: ..., latency : ...".
                    for (adapterClass in initializationStatus.adapterStatusMap.keys) {
                        val status = initializationStatus.adapterStatusMap[adapterClass]
                        status?.let {
                            statusMap.append("Adapter:").append(adapterClass)
                                .append(", status: ").append(status.description)
                                .append(" state: ").append(status.initializationState.toString())
                                .append(" latency : ").append(status.latency)
                                .append('\n')
                        }
                    }
                    // Add filter "initAdmob" to Logcat to get initAdmob logs only
                    Log.d(TAG, "initAdmob: AdMob initialization complete. Adapter Statuses: $statusMap")

                    // Adds the button as soon as init ends. The resume timer may also call
                    // addDebugButton; its two null checks keep this to a single button.
                    if (shouldShowDebugger) {
                        addDebugButton()
                    }

                    Stopwatch.getStopwatchInstance().stop("MediationInit")

                    // Readiness and onInit are posted together to the main thread, so queued loads
                    // start before the listener hears of success. Only true is passed here.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.post(Runnable {
                        TTPMediationProviderImpl.onAdMobReady()
                        listener.onInit(true)
                    })
                }
            })
        }

        // Written right after the coroutine is launched, so it marks the end of the synchronous
        // part, not completion of SDK initialization.
        TTPBreadCrumbs.writeBreadCrumb("mediationInitFinished: AdMob")
    }

    override fun setMobileAsConfig(tagForChildDirectedTreatment: Boolean, isUA: Boolean, testDevices: List<String>?) {
        // Either flag selects CHILD. For example, tagForChildDirectedTreatment=false with
        // isUA=true gives CHILD; both false gives UNSPECIFIED.
        val ageTreatment = if (tagForChildDirectedTreatment || isUA)
            AgeRestrictedTreatment.CHILD
        else
            AgeRestrictedTreatment.UNSPECIFIED
        val configBuilder = RequestConfiguration.Builder()
            .setAgeRestrictedTreatment(ageTreatment)
        // A null list leaves test device IDs unset on the builder.
        testDevices?.let {
            configBuilder.setTestDeviceIds(it)
        }
        val requestConfig = configBuilder.build()

        // After initialization the configuration is applied directly; before it, the configuration
        // is stored. A second call before init replaces the stored one, so the last call wins.
        if (MobileAds.isInitialized()) {
            MobileAds.setRequestConfiguration(requestConfig)
        } else {
            // Defer until MobileAds.initialize() has completed in initializeMediation.
            Log.d(TAG, "setMobileAsConfig: MobileAds not initialized yet, deferring request configuration")
            pendingRequestConfiguration.set(requestConfig)
        }
    }

    /**
     * Reads the app ID from manifest meta-data. NameNotFoundException is treated like absent
     * meta-data, so both cases end in the check failure below.
     */
    private fun resolveAdMobAppId(context: Context): String {
        val appInfo = try {
            context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        val admobAppId = appInfo?.metaData?.getString(ADMOB_APP_ID_META_DATA_KEY)
        check(!admobAppId.isNullOrEmpty()) {
            "Missing $ADMOB_APP_ID_META_DATA_KEY meta-data in AndroidManifest.xml - the AdMob app ID is required to initialize the Google Mobile Ads SDK"
        }
        return admobAppId
    }

    /**
     * Callable from the Timer thread and the init callback. The view work is posted to the UI
     * thread. The field is set only there, so two calls made before either runs can both pass this
     * check; the UI block checks it again.
     */
    internal fun addDebugButton() {
        if (admobDebuggerButton != null) {
            return
        }

        val activity = mAppInfo.activity
        activity.runOnUiThread(Runnable {
            if (admobDebuggerButton != null) return@Runnable
            val display = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(display)
            val screenHeight = display.heightPixels
            val screenWidth = display.widthPixels

            val decorView: View = activity.window.decorView
            val rootView: ViewGroup = decorView
                .findViewById<ViewGroup>(android.R.id.content)!!

            val relativeLayout = RelativeLayout(activity)
            relativeLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

            // The button is half the screen width and an eighth of its height, with a top margin
            // of one button height. For example, a 1080x2400 display gives a 540x300 button placed
            // 300 px below the top-left of the content area.
            val buttonWidth: Int = screenWidth / 2
            val buttonHeight: Int = screenHeight / 8
            val layout = RelativeLayout.LayoutParams(buttonWidth, buttonHeight)
            layout.setMargins(0, buttonHeight, 0, 0)

            val button = Button(activity)
            button.text = "Admob Debug"
            button.layoutParams = layout
            // Mostly transparent, so the button covers little of the app underneath.
            button.alpha = 0.2f
            button.setOnClickListener {
                Log.v("TTPMediationProviderImpl", "Admob debug button clicked")
                MobileAds.openAdInspector(AdInspectorClosedListenerImpl())
            }

            // Set on the UI thread before the views are added; the second null check at the top of
            // this block relies on that.
            admobDebuggerButton = button

            // The full-size wrapper is laid over the existing content, and the button is
            // positioned inside it.
            rootView.addView(relativeLayout)
            relativeLayout.addView(button)
        })


    }

    /**
     * Only logs the inspector closing, plus the error message when one is given.
     */
    class AdInspectorClosedListenerImpl : OnAdInspectorClosedListener {
        override fun onAdInspectorClosed(adError: com.google.android.libraries.ads.mobile.sdk.common.AdError?) {
            Log.v("TTPMediationProviderImpl", "AdInspectorClosedListener: onAdInspectorClosed")
            if (adError != null) {
                Log.v("TTPMediationProviderImpl", "AdInspectorClosedListener: onAdInspectorClosed with error: ${adError.message}")
            }
        }
    }

    /**
     * Runs on the Timer's own background thread; addDebugButton moves the view work onto the UI
     * thread.
     */
    class DebugButtonTimerTask(val mediationProvider: TTPMediationProviderImpl) : TimerTask() {
        override fun run() {
            mediationProvider.addDebugButton()
        }
    }
}
