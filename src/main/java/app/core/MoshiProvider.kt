package app.core

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** The one Moshi instance of the app, in the forms the callers use. */
val moshi: Moshi
    get() = MoshiProvider.moshi()

object MoshiProvider {
    private val shared: Moshi by lazy { Moshi.Builder().add(KotlinJsonAdapterFactory()).build() }

    fun moshi() = shared

    fun getMoshi() = shared

    operator fun invoke() = shared
}
