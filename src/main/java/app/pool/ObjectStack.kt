package app.pool

import java.util.EmptyStackException

/**
 * Stack of pooled objects: values are copied into and out of instances created by [allocator],
 * which are kept and reused.
 */
class ObjectStack<T : Any>(
    private val allocator : () -> T,
    private val copier : (T, T) -> Unit
) {
    private val items = ArrayList<T>()

    var depth = 0
        private set

    /**
     * The top pooled instance is copied into o rather than handed out, so it stays owned by the
     * stack. Popping at depth 0 throws EmptyStackException.
     */
    fun pop(o : T) {
        if (depth < 1) throw EmptyStackException()
        depth--
        copier(items[depth], o)
    }

    fun push(o : T) {
        // A new instance is allocated only when depth reaches the pool size. Slots left by pop are
        // reused.
        if (depth >= items.size) {
            items.add(allocator())
        }
        copier(o, items[depth])
        depth++
    }
}
