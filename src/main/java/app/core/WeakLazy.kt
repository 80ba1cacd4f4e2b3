/*
 * Lazy delegate that registers itself with a ResettableRegistry when built. It computes the value
 * with init on first read and keeps both a strong and a weak reference to it.
 */
package app.core

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

class WeakLazy<T>(manager: ResettableRegistry, private val init: () -> T): Clearable {
    init {
        manager.register(this)
    }
    private var weakRef: WeakReference<T>? = null
    private var value: T? = null

    override fun clear() {
        // Only the strong reference is dropped. If the object is still reachable elsewhere, the
        // next read restores it from weakRef without calling init again.
        value = null
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        var value = this.value
        if (value == null) {
            var weakValue = weakRef?.get()
            if (weakValue == null) {
                value = init()
                this.value = value
                this.weakRef = WeakReference(value)
            } else {
                this.value = weakValue
                return weakValue
            }

        }
        return value as T
    }
}
