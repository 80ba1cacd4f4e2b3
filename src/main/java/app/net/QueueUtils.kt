package app.net

object QueueUtils {
    fun <T> appendItem(list: MutableList<T>, item: T) { list.add(item) }
    fun <T> removeFirstItem(list: MutableList<T>): T = list.removeAt(0)
    fun <T> removeLastItem(list: MutableList<T>): T = list.removeAt(list.size - 1)
    fun <T> removeLastItemOrNull(list: MutableList<T>): T? = if (list.isEmpty()) null else list.removeAt(list.size - 1)
}

/** Takes the last item off the list; null when it is empty. */
fun <T> MutableList<T>.pop(): T? = QueueUtils.removeLastItemOrNull(this)
