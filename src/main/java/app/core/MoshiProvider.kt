package app.core

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/** The one Moshi instance of the app, in the forms the callers use. */
object MoshiProvider {
    private val shared: Moshi by lazy { Moshi.Builder().add(KotlinClassAdapterFactory).build() }

    fun moshi() = shared

    fun getMoshi() = shared

    operator fun invoke() = shared
}

/**
 * Moshi alone refuses Kotlin classes (that takes the moshi-kotlin artifact, which the build does not
 * have): they are read and written by their fields, through Gson.
 */
private object KotlinClassAdapterFactory : JsonAdapter.Factory {
    private val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        val raw = Types.getRawType(type)
        if (annotations.isNotEmpty() || raw.isEnum || !raw.isAnnotationPresent(Metadata::class.java)) return null
        return object : JsonAdapter<Any>() {
            override fun fromJson(reader: JsonReader): Any? = gson.fromJson(gson.toJsonTree(reader.readJsonValue()), type)

            override fun toJson(writer: JsonWriter, value: Any?) {
                writer.jsonValue(gson.fromJson(gson.toJson(value), Any::class.java))
            }
        }.nullSafe()
    }
}
