package app.onboarding

/**
 * Lazy log messages for [ProjectListFragment].
 */

/**
 * 初期表示時のログ
 */
internal object ViewCreatedLog : () -> String
{
    // Shared instance passed to logDebug as the message supplier.
    override fun invoke(): String = "onViewCreated"
}
