// Stand-in for Firebase core's options (no served package): the keys that name a Firebase project.
package com.google.firebase

class FirebaseOptions private constructor(val apiKey: String?, val applicationId: String?, val projectId: String?) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var projectId: String? = null

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }
        fun setProjectId(projectId: String) = apply { this.projectId = projectId }
        fun build() = FirebaseOptions(apiKey, applicationId, projectId)
    }
}
