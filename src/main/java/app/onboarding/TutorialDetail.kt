/*
 * Parses one tutorial entry from JSON: image and youtube as strings, and desc and title as
 * string-to-string maps decoded by Gson from nested objects. Each getString, getJSONObject and
 * getInt throws JSONException when its key is missing or mistyped, so the whole construction
 * fails.
 */
package app.onboarding

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

class TutorialDetail(jsonObject: JSONObject) {
    val image: String
    val desc: Map<String, String>
    val youtube: String
    val title: Map<String, String>

    init {
        image = jsonObject.getString("image")
        desc = Gson().fromJson(jsonObject.getJSONObject("desc").toString(), object : TypeToken<Map<String, String>>() {}.type)
        youtube = jsonObject.getString("youtube")
        jsonObject.getInt("pos")
        title = Gson().fromJson(jsonObject.getJSONObject("title").toString(), object : TypeToken<Map<String, String>>() {}.type)
    }
}
