package app.mediabrowser

/** Hears a pull on a list: each step's distance, then -1 on release with whether it was a fling. */
internal interface PullListener {
    fun onPull(deltaY: Float, released: Boolean, isScrollingDown: Boolean, isFling: Boolean)
}
