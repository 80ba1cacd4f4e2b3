package app.core

/** Something that drops what it holds when a [ResettableRegistry] resets. */
interface Clearable {
    fun clear()
}
