/*
 * Starts the whole process once, before any activity runs. onCreate first updates persisted
 * counters and version markers. It then sets up a second, named Firebase app next to the default
 * one, and can point both apps at a local emulator. After that it starts the Facebook SDK, Fresco,
 * Crashlytics metadata and the native library, remote config defaults and the effect and shape
 * catalogs. Last, it starts a server call whose result is stored in AppPreferences. onTrimMemory
 * shrinks the image cache when the system reports memory pressure.
 */
package com.prinovo.app.motion

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.ads.AppHolder
import app.convert.toLong
import app.core.activityManager
import app.core.sha1
import app.core.toHex
import app.net.logDebug
import app.net.logWarning
import app.net.logWarningLazy
import chipset.ChipsetInfo
import com.prinovo.app.motion.activities.main.pendingFlag
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.liveshape.initLiveShapes
import com.prinovo.app.motion.scene.trimImageCacheMemory
import com.prinovo.app.motion.scene.visualeffect.initVisualEffects
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.splitinstall.SplitInstallHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import java.util.UUID
import startup.AppStartup


class AlightMotionApplication : Application() {

    /**
     * Becomes true only when onCreate routes Firebase to the emulator. Only this class can set it.
     */
    var emulatorEnabled = false
        private set

    val buildType = BuildType.RELEASE

    private fun configureRemoteConfigDefaults() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
            mapOf(
                "extra_feed_content" to "[]",
                "large_bg_watermark" to false,
                "lag_feedback" to 0
            )
        )
    }

    // Each value is XORed with three times its index
    private fun IntArray.xorIntsToString() = String(mapIndexed { i, v -> (i * 3 xor v).toChar() }.toCharArray())

    override fun onCreate() {
        AppHolder.app = this
        super.onCreate()
        val now = System.currentTimeMillis()
        // appDay goes up at most once per 24 hours. For example, with launches at hour 0, 10 and
        // 25, only the launch at hour 25 is more than a day past the stored time, so only that
        // launch adds a day and moves the stored time to hour 25.
        if(now - AppPreferences.lastAppExecution > 1000L*60*60*24) {
            AppPreferences.lastAppExecution = now
            AppPreferences.appDay += 1
        }
        val firstInstallTime = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).firstInstallTime
        val approx36release = 1607270000000
        val v1 = "3.5"
        // The "3.5" marker is added only for installs whose first install time is before the fixed
        // cutoff. The membership check stops it from being appended again on later launches.
        if (v1 !in AppPreferences.installedAppVersions && firstInstallTime < approx36release) {
            AppPreferences.installedAppVersions = AppPreferences.installedAppVersions + v1
        }

        val v2 = "4.0.3";
        if(v2 !in AppPreferences.installedAppVersions) {
            AppPreferences.installedAppVersions = AppPreferences.installedAppVersions + v2
            // A newly installed version: the home screen shows its new features once
            pendingFlag = true
        }

        logDebug { "Persist.installedAppVersions: ${AppPreferences.installedAppVersions}   firstInstallTime=$firstInstallTime approx36release=$approx36release" }

        // The project ID, application ID and API key come from int arrays through xorIntsToString.
        // The app is registered as "alt", so its services come from getInstance(altApp), apart
        // from the default app's services.
        val altOptions = FirebaseOptions.Builder()
            .setProjectId(intArrayOf(97, 111, 111, 110, 100, 123, 63, 118, 106, 126, 127, 85, 77, 81, 79, 0, 67, 71, 87,
                94, 85, 81, 37).xorIntsToString())
            .setApplicationId(intArrayOf(49, 57, 55, 57, 52, 58, 37, 39, 43, 34, 41, 24, 18, 30, 31, 23, 81, 93, 82, 75, 83,
                86, 38, 127, 46, 122, 125, 104, 96, 102, 105, 108, 3, 91, 4, 81, 88, 11, 23, 70).xorIntsToString())
            .setApiKey(intArrayOf(65, 74, 124, 104, 95, 118, 86, 93, 42, 41, 38, 88, 96, 70, 26, 104, 115, 82, 98, 13,
                99, 76, 22, 0, 47, 12, 54, 98, 22, 59, 108, 30, 9, 53, 75, 68, 2, 89, 21).xorIntsToString())
            .build()
        val altApp = FirebaseApp.initializeApp(applicationContext, altOptions, "alt")

        // Firebase requires useEmulator to be called before an instance is used in any other way,
        // so this block runs before the later FirebaseFunctions call. An address that contains a
        // colon is ignored, because each service adds its own port. Both apps get the same host,
        // the same ports and disabled Firestore persistence.
        if(AppPreferences.useFirebaseEmulator) {
            val addr = AppPreferences.firebaseEmulatorAddress
            if (addr.isNotBlank() && ":" !in addr) {
                val settings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
                FirebaseFirestore.getInstance().run { useEmulator(addr, 8080); firestoreSettings = settings }
                FirebaseFunctions.getInstance().useEmulator(addr, 5001)
                FirebaseStorage.getInstance().useEmulator(addr, 9199)
                FirebaseAuth.getInstance().useEmulator(addr, 9099)

                FirebaseFirestore.getInstance(altApp).run { useEmulator(addr, 8080); firestoreSettings = settings }
                FirebaseFunctions.getInstance(altApp).useEmulator(addr, 5001)
                FirebaseStorage.getInstance(altApp).useEmulator(addr, 9199)
                FirebaseAuth.getInstance(altApp).useEmulator(addr, 9099)
                emulatorEnabled = true
            }
        }
        FacebookSdk.sdkInitialize(applicationContext)

        AppEventsLogger.activateApp(this)
        
        
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
            .apply { setDownsampleEnabled(true) }
            .build())



        // The sigs key holds, for each signing certificate, the first 8 hex characters of its
        // SHA-1 hash (0..7 is an inclusive range), joined by commas.
        FirebaseCrashlytics.getInstance().let {
            it.setCustomKey("chipset", ChipsetInfo.detect().name)
            it.setCustomKey("product", Build.PRODUCT)
            it.setCustomKey("totalMem", ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo).totalMem)
            it.setCustomKey("abis", Build.SUPPORTED_ABIS.joinToString(","))
            it.setCustomKey("sigs", packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.map{ it.toByteArray().sha1().toHex().substring(0..7)}.joinToString(","))
            // The device ID is generated once, when the stored value is empty. It is then reused
            // as the Crashlytics user ID on every later launch.
            if(AppPreferences.deviceID == "")
                AppPreferences.deviceID = UUID.randomUUID().toString()
            it.setUserId(AppPreferences.deviceID)

            // A failed native library load is recorded in Crashlytics and not rethrown, so startup
            // goes on without the library.
            try {
                SplitInstallHelper.loadLibrary(this@AlightMotionApplication, "alight-native-lib")
            } catch (ex: UnsatisfiedLinkError) {
                it.recordException(ex)
            }
        }

        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(TokenLogListener())
        configureRemoteConfigDefaults()
        
        AppStartup.initialize()

        initVisualEffects(this, "effects")
        initLiveShapes(this, "shapes")

        // This call runs asynchronously and does not block onCreate. Only a successful, non-null
        // result overwrites projectPackageFreeUserMaxDownloadSize. Any failure leaves the stored
        // value unchanged and only logs a warning.
        FirebaseFunctions.getInstance()
            .getHttpsCallable("getProjectPackageFreeUserMaxDownloadSize")
            .call()
            .addOnCompleteListener { t ->
                if (t.isSuccessful) {
                    val size = t.result?.data?.toLong()
                    if (size != null) {
                        AppPreferences.projectPackageFreeUserMaxDownloadSize = size
                        logDebug { "got max download size: $size" }
                    } else {
                        logWarningLazy { "unable to get max download size (null result)" }
                    }
                } else {
                    val err = t.exception
                    if (err == null) {
                        logWarningLazy { "unable to get max download size (unknown reason)" }
                    } else {
                        logWarning("unable to get max download size", err)
                    }
                }
            }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-low, running-critical and complete levels clear the image cache. Other
        // trim levels do nothing beyond the superclass call.
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                trimImageCacheMemory(true)
            }
        }
    }

    /**
     * Writes the instance ID token to the debug log when the lookup started in onCreate succeeds.
     */
    private class TokenLogListener : OnSuccessListener<InstanceIdResult> {
        override fun onSuccess(result: InstanceIdResult) {
            Log.d("IID_TOKEN", result.token)
        }
    }
}
