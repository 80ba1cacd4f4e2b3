/*
 * Filters analytics events against a deprecation config taken from the fetched app settings.
 * enable loads that config, marking some event names as fully deprecated and recording per-event
 * parameter names to drop. The two remove methods then delete those events or parameters from the
 * caller's collections in place. Nothing is filtered until enable has run. Failures go to
 * FensaTix, whose crash mark makes later calls that check the same key return early.
 */
package app.events

import app.fensatix.FensaTix
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEvent
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import org.json.JSONObject

object EventDeprecationManager {

  private var enabled = false
  private val deprecatedEvents = ArrayList<DeprecatedEvent>()
  private val deprecatedEventNames = HashSet<String>()

  class DeprecatedEvent (
    val eventName: String,
    var deprecateParams: List<String>)

  @JvmStatic
  fun enable() {
    if (FensaTix.isObjectCrashed(EventDeprecationManager::class.java)) return
    try {
      enabled = true
      loadDeprecatedParams()
    } catch (t: Throwable) {
      FensaTix.reportCrash(t, EventDeprecationManager::class.java)
    }
  }

  @Synchronized
  private fun loadDeprecatedParams() {
    if (FensaTix.isObjectCrashed(this)) return
    try {
      val appId = FacebookSdk.getApplicationId()
      val settings = FetchedAppSettingsManager.queryAppSettings(appId, false)
      settings ?: return

      val configJson = settings.restrictiveDataSetting ?: return
      // An empty setting string leaves the previously loaded lists as they were.
      if (configJson.length > 0) {
        val jsonObject = JSONObject(configJson)

        deprecatedEvents.clear()

        jsonObject.keys().forEach {
          val eventObject = jsonObject.getJSONObject(it) ?: return@forEach
          // Each top-level key is an event name. A true flag drops the whole event; otherwise its
          // deprecated_param array, or an empty list when absent, names parameters to strip.
          if (eventObject.optBoolean("is_deprecated_event")) {
            deprecatedEventNames.add(it)
          } else {
            val deprecatedParamsJSONArray = eventObject.optJSONArray("deprecated_param")
            val deprecatedEvent = DeprecatedEvent(it, ArrayList())
            if (deprecatedParamsJSONArray != null) {
              deprecatedEvent.deprecateParams = Utility.convertJSONArrayToList(deprecatedParamsJSONArray)
            }
            deprecatedEvents.add(deprecatedEvent)
          }
        }
      }
    } catch (e: Exception) {
      // no op
    } catch (t: Throwable) {
      FensaTix.reportCrash(t, this)
    }
  }

  @JvmStatic
  fun removeDeprecatedParams(parameters: MutableMap<String, String>, eventName: String) {
    if (FensaTix.isObjectCrashed(EventDeprecationManager::class.java)) return
    try {
      if (!enabled) return

      // Loops over copies, so removing entries from parameters cannot disturb the iteration.
      val keys = ArrayList(parameters.keys)
      val eventList = ArrayList(deprecatedEvents)

      for (deprecatedEvent in eventList) {
        if (deprecatedEvent.eventName == eventName) {
          // remove deprecated params for this event
          for (key in keys) {
            if (deprecatedEvent.deprecateParams.contains(key)) {
              parameters.remove(key)
            }
          }
        }
      }
    } catch (t: Throwable) {
      FensaTix.reportCrash(t, EventDeprecationManager::class.java)
    }
  }

  @JvmStatic
  fun removeDeprecatedEvents(events: MutableList<AppEvent>) {
    if (FensaTix.isObjectCrashed(EventDeprecationManager::class.java)) return
    try {
      if (!enabled) return

      // Removing through the iterator itself keeps the traversal valid while events shrinks.
      with(events.iterator()) {
        forEach {
          if (deprecatedEventNames.contains(it.name)) {
            remove()
          }
        }
      }
    } catch (t: Throwable) {
      FensaTix.reportCrash(t, EventDeprecationManager::class.java)
    }
  }
}
