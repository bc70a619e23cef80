/*
 * Runs process-wide startup from onCreate: Firebase is initialized, Crashlytics and Analytics
 * collection are turned on, then AppsFlyer attribution and deep-link handling are configured, and
 * finally UXCam is started. The conversion listener only logs what it receives. The deep-link
 * subscriber either stores a referral id as a preference or, for a logged-in and verified user,
 * keeps the host and last path segment of the af_dp URI in public fields that other code can read
 * later.
 */
package com.ralvenix

import android.app.Application
import android.net.Uri
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralvenix.utils.AppLogger
import com.ralvenix.utils.AppUtils
import com.uxcam.UXCam
import com.uxcam.UXConfig
import com.google.firebase.FirebaseApp

public class MyApplication : Application() {
    companion object {
        /**
         * Companion-level, so there is one value per process shared by every reader; it starts
         * empty.
         */
        public var cachedValue: String = ""
     }
    /**
     * Written only by the af_dp branch of the deep-link subscriber; stays empty until then.
     */
    public var deepLinkHost: String = ""
    public var deepLinkPath: String = ""

    /** A pushed notification's kind and target id, for SplashActivity to pass on once. */
    public var notificationType: String = ""
    public var notificationId: String = ""

    private fun initAppsFlyer() {
        // Each callback here only logs; a null map produces no output.
        val conversionListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                if (conversionData != null) {
                    for ((key, value) in conversionData) {
                        AppLogger.log("AppsFlyer", "conversion_attribute:  $key = $value")
                    }
                }
            }

            override fun onConversionDataFail(errorMessage: String?) {
                AppLogger.log("AppsFlyer", "error onAttributionFailure :  $errorMessage")
            }

            override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                if (attributionData != null) {
                    for ((key, value) in attributionData) {
                        AppLogger.log("AppsFlyer", "onAppOpen_attribute: $key = $value")
                    }
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                AppLogger.log("AppsFlyer", "error onAttributionFailure :  $errorMessage")
            }
        }
        // Registered before the init and start calls further down.
        AppsFlyerLib.getInstance().subscribeForDeepLink {
            when (it.status) {
                DeepLinkResult.Status.FOUND -> {
                    println("DeepLink: ${it.deepLink}")
                    println("ClickEvent: ${it.deepLink?.clickEvent}")
                }

                DeepLinkResult.Status.NOT_FOUND -> {
                    println("No deep link")
                }

                DeepLinkResult.Status.ERROR -> println("Error: ${it.error}")
            }
            // Stays null for NOT_FOUND or ERROR results, so the let block below then does nothing.
            val deepLink: DeepLink? = it.deepLink

            deepLink?.let {
                val clickEvent = deepLink.clickEvent
                AppLogger.log("deep link", clickEvent.toString())
                // The two keys are handled exclusively: if a click event carries both,
                // deep_link_sub2 is processed and af_dp is ignored.
                if (clickEvent.has("deep_link_sub2")) {
                    // Presence is checked on clickEvent, but the value is read through
                    // getStringValue and asserted non-null.
                    val referral: String = deepLink.getStringValue("deep_link_sub2")!!
                    AppUtils.savePreference(this@MyApplication, "referral_id", referral)
                    AppLogger.log("Appsflyer", "The referrerID is: $referral")
                } else if (clickEvent.has("af_dp")) {
                    // For users who are logged out or not verified the af_dp link is dropped, and
                    // the fields keep whatever they held before.
                    if (AppUtils.isUserLoggedIn(this.applicationContext) && AppUtils.isUserVerified(this.applicationContext)) {
                        val url = deepLink.getStringValue("af_dp")!!
                        AppLogger.log("af_dp", url)
                        val uri = Uri.parse(url)
                        val scheme = uri.scheme
                        AppLogger.log("scheme", scheme ?: "null")
                        val authority = uri.authority
                        AppLogger.log("authority", authority ?: "null")
                        val host = uri.host
                        AppLogger.log("host", host ?: "null")
                        val path = uri.path
                        AppLogger.log("path", path ?: "null")
                        val lastPathSegment = uri.lastPathSegment
                        AppLogger.log("lastPathSegment", lastPathSegment ?: "null")
                        val schemeSpecificPart = uri.schemeSpecificPart
                        AppLogger.log("schemeSpecificPart", schemeSpecificPart ?: "null")
                        // A missing host or segment is stored as an empty string rather than null.
                        deepLinkHost = uri.host ?: ""
                        deepLinkPath = uri.lastPathSegment ?: ""
                        AppLogger.log("values", "filled")
                    }
                }
            }
            }
        // Inside the apply block the order is OneLink template, init with the listener, consent,
        // then start.
        AppsFlyerLib.getInstance().apply {
            setAppInviteOneLink("YOUR_ONELINK_TEMPLATE_ID") // template id of onelink
            init("YOUR_APPSFLYER_DEV_KEY", conversionListener, this@MyApplication)
            setConsentData(AppsFlyerConsent.forNonGDPRUser())
            start(this@MyApplication)

        }

    }

    private fun initUxCam() {
        UXCam.startWithConfiguration(UXConfig.Builder("YOUR_UXCAM_APP_KEY").build())
    }

    override fun onCreate() {
        super.onCreate()

        // Firebase is initialized before the Crashlytics and Analytics instances are fetched.
        FirebaseApp.initializeApp(this)

        // Enable Firebase Crashlytics collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // Enable Firebase Analytics collection
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        // AppsFlyer is configured before UXCam starts.
        initAppsFlyer()
        initUxCam()
    }

}
