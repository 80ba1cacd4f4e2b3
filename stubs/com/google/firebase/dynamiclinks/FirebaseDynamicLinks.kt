// Stand-in for Firebase Dynamic Links (no served package): no link service is asked; the link is
// made from its parameters in the service's long-link form (<prefix>/?link=...&apn=...&ibi=...&isi=...).
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface ShortDynamicLink {
    val shortLink: Uri
}

class DynamicLink private constructor() {
    class AndroidParameters internal constructor(val packageName: String?) {
        /**
         * A Builder made without a package name adds no apn parameter here, whereas the library's
         * no-argument builder uses the calling app's package name.
         */
        class Builder(private val packageName: String? = null) {
            fun build() = AndroidParameters(packageName)
        }
    }

    class IosParameters internal constructor(val bundleId: String, val appStoreId: String?) {
        class Builder(private val bundleId: String) {
            private var appStoreId: String? = null
            fun setAppStoreId(id: String) = apply { appStoreId = id }
            fun build() = IosParameters(bundleId, appStoreId)
        }
    }

    class Builder internal constructor() {
        private var link: Uri? = null
        private var prefix: String? = null
        private var android: AndroidParameters? = null
        private var ios: IosParameters? = null

        fun setLink(link: Uri) = apply { this.link = link }
        fun setDomainUriPrefix(prefix: String) = apply { this.prefix = prefix }
        fun setAndroidParameters(params: AndroidParameters) = apply { android = params }
        fun setIosParameters(params: IosParameters) = apply { ios = params }

        /** [suffix] picks the short path's length in the service; the long form has none. */
        fun buildShortDynamicLink(suffix: Int): Task<ShortDynamicLink> {
            val target = link ?: return Tasks.forException(IllegalArgumentException("Link is not set"))
            val base = prefix ?: return Tasks.forException(IllegalArgumentException("Domain prefix is not set"))
            val uri = Uri.parse(base).buildUpon().path("/").appendQueryParameter("link", target.toString()).apply {
                android?.packageName?.let { appendQueryParameter("apn", it) }
                ios?.let { appendQueryParameter("ibi", it.bundleId) }
                ios?.appStoreId?.let { appendQueryParameter("isi", it) }
            }.build()
            return Tasks.forResult(object : ShortDynamicLink {
                override val shortLink = uri
            })
        }
    }

    companion object {
        internal fun builder() = Builder()
    }
}

class FirebaseDynamicLinks private constructor() {
    fun createDynamicLink() = DynamicLink.builder()

    companion object {
        private val instance = FirebaseDynamicLinks()

        @JvmStatic
        fun getInstance() = instance
    }
}
