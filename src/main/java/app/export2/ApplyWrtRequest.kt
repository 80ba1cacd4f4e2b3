/*
 * Immutable holder for the five values sent with a watermark-removal claim. It provides
 * field-by-field equality, a matching hash and a readable string form.
 */
package app.export2

class ApplyWrtRequest(
    val appInstance: String,
    val projectId: String,
    val projectLastModifiedTime: Long,
    val projectHash: String?,
    val projectDuration: Int
){
    /**
     * Two requests are equal only when all five fields match. A null projectHash equals only
     * another null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApplyWrtRequest) return false

        if (appInstance != other.appInstance) return false
        if (projectId != other.projectId) return false
        if (projectLastModifiedTime != other.projectLastModifiedTime) return false
        if (projectHash != other.projectHash) return false
        if (projectDuration != other.projectDuration) return false

        return true
    }

    /**
     * Each field is folded into the hash with multiplier 31, so equal requests hash alike. A null
     * projectHash contributes 0.
     */
    override fun hashCode(): Int {
        var result = appInstance.hashCode()
        result = 31 * result + projectId.hashCode()
        result = 31 * result + projectLastModifiedTime.hashCode()
        result = 31 * result + (projectHash?.hashCode() ?: 0)
        result = 31 * result + projectDuration
        return result
    }

    override fun toString(): String {
        return "ApplyWRTRequest(appInstance=$appInstance, projectId=$projectId, projectLastModifiedTime=$projectLastModifiedTime, projectHash=$projectHash, projectDuration=$projectDuration)"
    }

}
