package app.preview.gesture

/**
 * Whether the preview's gestures are served; an editor panel turns them off while it is open.
 */
class ContextServices {
    private var enabled = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled() = enabled
}
