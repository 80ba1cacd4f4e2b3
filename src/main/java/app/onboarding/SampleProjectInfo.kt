/*
 * Reads one sample project from JSON at construction; a missing key or wrong type makes it throw,
 * so no half-filled instance exists.
 */
package app.onboarding

import com.google.gson.Gson
import org.json.JSONObject
import com.google.gson.reflect.TypeToken

internal class SampleProjectInfo(jsonObject: JSONObject) {

    val projectLink: String = jsonObject.getString("projectLink")
    val image: String = jsonObject.getString("image")
    val textColor: String = jsonObject.getString("textColor")

    init {
        // "pos" is not kept, but it must be present
        jsonObject.getInt("pos")
    }

    /**
     * The nested object is re-serialised so Gson can read it as a string map.
     */
    val title: Map<String, String> = Gson().fromJson(jsonObject.getJSONObject("title").toString(), object : TypeToken<Map<String, String>>() {}.type)
}
