package app.core

object ListUtils {
    /** A copy of [list] with [item] in place of the one at [index]. */
    fun <T> replaceAt(list: List<T>, index: Int, item: T): List<T> = list.toMutableList().apply { set(index, item) }
}
