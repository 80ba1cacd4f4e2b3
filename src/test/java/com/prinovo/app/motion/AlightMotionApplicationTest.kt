/*
 * Runs AlightMotionApplication's startup and checks what it records: the app-day counter,
 * installed versions, device id, loaded effect and shape definitions, the free download limit,
 * Fresco cache trimming and the Firebase emulator setting. relaunchAfter repeats onCreate as if
 * the previous run were that long ago, so the day counter can be checked against elapsed time.
 */
package com.prinovo.app.motion

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.os.Looper
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.image.ImmutableQualityInfo
import com.google.firebase.functions.FirebaseFunctions
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.liveshape.liveShapeById
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlightMotionApplicationTest {
    /**
     * Looked up and cast on each use, since the test runner creates the application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AlightMotionApplication

    private fun relaunchAfter(millis: Long) {
        // Moving the last run back by millis makes this onCreate see that much time since it.
        AppPreferences.lastAppExecution -= millis
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstLaunchRunsToItsEnd() {
        // Lets the first launch's posted work finish before its results are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, AppPreferences.appDay)
        assertTrue("4.0.3" in AppPreferences.installedAppVersions)
        assertTrue(AppPreferences.deviceID.isNotEmpty())
        // The effect's English name is looked up in its localized strings under its name key.
        assertEquals("Posterize", visualEffectById("com.prinovo.effects.posterize")!!.let { it.localizedStrings["en"]!![it.name] })
        assertEquals(3, liveShapeById("com.prinovo.shapes.star")!!.parameters.size)
        assertEquals(50_000_000L, AppPreferences.projectPackageFreeUserMaxDownloadSize)
    }

    @Test
    fun launchAMinuteLaterKeepsTheDayAndTheDeviceId() {
        val id = AppPreferences.deviceID
        // A minute is under a day, so the day stays 1 and the same device id is kept.
        relaunchAfter(60_000)
        assertEquals(1, AppPreferences.appDay)
        assertEquals(id, AppPreferences.deviceID)
    }

    @Test
    fun launchMoreThanADayLaterAddsADay() {
        // 25 hours is past one day, so the counter moves from 1 to 2.
        relaunchAfter(25 * 60 * 60 * 1000L)
        assertEquals(2, AppPreferences.appDay)
    }

    @Test
    fun runningLowOnMemoryTrimsTheImageCache() {
        val cache = Fresco.getImagePipeline().bitmapMemoryCache
        val key = SimpleCacheKey("thumb")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The returned reference is closed so only the cache holds the bitmap.
        cache.cache(key, CloseableReference.of(CloseableStaticBitmap(bitmap, SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0)))?.close()
        assertTrue(cache.contains(key))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertFalse(cache.contains(key))
    }

    @Test
    fun installAfterTheCutoffRecordsOnlyTheCurrentVersion() {
        // An install time of now puts the install after the cutoff, so only the running version
        // 4.0.3 is recorded.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        AppPreferences.installedAppVersions = emptySet()
        relaunchAfter(0)
        assertEquals(setOf("4.0.3"), AppPreferences.installedAppVersions)
    }

    @Test
    fun emulatorIsUsedOnlyForABareHostFromTheSettings() {
        assertFalse(app.emulatorEnabled)
        AppPreferences.useFirebaseEmulator = true
        AppPreferences.firebaseEmulatorAddress = "127.0.0.1:5001"
        relaunchAfter(0)
        assertFalse(app.emulatorEnabled)
        AppPreferences.firebaseEmulatorAddress = "127.0.0.1"
        relaunchAfter(0)
        assertTrue(app.emulatorEnabled)
        assertEquals("127.0.0.1", FirebaseFunctions.getInstance().emulatorHost)
    }
}
