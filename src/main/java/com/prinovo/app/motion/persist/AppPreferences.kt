package com.prinovo.app.motion.persist

import android.content.Context
import android.content.SharedPreferences
import app.ads.AppHolder
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's settings, each stored in SharedPreferences under its property name.
 */
object AppPreferences {
    private val prefs: SharedPreferences
        get() = AppHolder.app.getSharedPreferences("persist", Context.MODE_PRIVATE)

    var lastAppExecution by Pref(0L)
    var appDay by Pref(0)
    var installedAppVersions by Pref(emptySet<String>())
    var deviceID by Pref("")
    var useFirebaseEmulator by Pref(false)
    var firebaseEmulatorAddress by Pref("")
    var projectPackageFreeUserMaxDownloadSize by Pref(0L)
    /** The account test mode sent with share calls ("normal" outside tests). */
    var acctTestMode by Pref("normal")
    var updateSp by Pref(false)
    var agreedPrivacy by Pref(false)
    var agreedPrivacyPolicyVersion by Pref(0)
    /** The first open of the home screen and how many opens there have been, as FirstOpenInfo writes it. */
    var firstOpenInfo by Pref("")
    /** When the signed-in account was created, in milliseconds; 0 when not known. */
    var accountCreated by Pref(0L)
    var testEEA by Pref(false)
    var showedLagNotice by Pref(false)
    var thumbBounds by Pref("scene")
    var easingOvershoot by Pref(false)
    /** The longest short side, in pixels, of a project that holds video. */
    var maxResWithVideo by Pref(1080)
    /** The longest short side, in pixels, of a project this device exports. */
    var maxRes by Pref(2160)
    /** How many layers this device renders at once at each export height. */
    var maxLayers720 by Pref(0)
    var maxLayers1080 by Pref(0)
    var maxLayers1440 by Pref(0)
    var maxLayers2160 by Pref(0)
    var projectsExported by Pref(0)
    var exportedProjectIds by Pref(emptySet<String>())
    /** A new layer's length, in milliseconds. */
    var defaultLayerDuration by Pref(5000)
    private var appInstanceId by Pref("")

    /** This installation's id, made on first use. */
    val appInstance: String
        get() = appInstanceId.ifEmpty { UUID.randomUUID().toString().also { appInstanceId = it } }

    /** For each downloadable element by id, a time, or -1 once the user opened it. */
    val seenElementDownloads = LongMap("seenElementDownloads")

    /** Longs by key, kept in a SharedPreferences file of their own. */
    class LongMap(private val name: String) {
        fun put(key: String, value: Long) =
            AppHolder.app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).apply()
    }

    /** What the scene browser lists when it opens. */
    var sceneBrowserMode by Pref(SceneBrowserMode.Projects)

    enum class SceneBrowserMode { Projects, Elements }

    /** What the media and audio browsers list when they open. */
    var mediaBrowserMode by Pref(MediaBrowserMode.ALBUMS)
    var audioBrowserMode by Pref(AudioBrowserMode.SONGS)

    enum class MediaBrowserMode { ALBUMS, TIMELINE }

    enum class AudioBrowserMode { SONGS, ALBUMS, ARTISTS, GENRES, FOLDERS }

    enum class QualityLevel { LOW, REDUCED, FULL }

    enum class VideoCodec { H264AVC, H265HEVC }

    enum class ContainerFormat { MP4 }

    private class Pref<T>(private val default: T) : ReadWriteProperty<AppPreferences, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: AppPreferences, property: KProperty<*>): T = with(prefs) {
            when (default) {
                is Boolean -> getBoolean(property.name, default)
                is Int -> getInt(property.name, default)
                is Long -> getLong(property.name, default)
                is String -> getString(property.name, default)
                is Enum<*> -> default.declaringJavaClass.enumConstants.first { it.name == getString(property.name, default.name) }
                // A copy: the set SharedPreferences returns must not be changed.
                else -> getStringSet(property.name, default as Set<String>)!!.toSet()
            } as T
        }

        @Suppress("UNCHECKED_CAST")
        override fun setValue(thisRef: AppPreferences, property: KProperty<*>, value: T) {
            prefs.edit().apply {
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Int -> putInt(property.name, value)
                    is Long -> putLong(property.name, value)
                    is String -> putString(property.name, value)
                    is Enum<*> -> putString(property.name, value.name)
                    else -> putStringSet(property.name, value as Set<String>)
                }
            }.apply()
        }
    }
}
