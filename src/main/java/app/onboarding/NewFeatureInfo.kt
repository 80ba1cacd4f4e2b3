package app.onboarding

/**
 * Model class for [NewFeatureFragment].
 */
data class NewFeatureInfo(private val title: String,
                          private val desc: String,
                          private val resourceId: Int) : java.io.Serializable
{
    /**
     * 見出し
     */
    fun getTitle(): String = title

    /**
     * 説明文
     */
    fun getDesc(): String = desc

    /**
     * リソースID
     */
    fun getResourceId(): Int = resourceId
}
