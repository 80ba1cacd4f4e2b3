/*
 * Collects Clearable objects under a lock on the list, so registration and resetAll, which clears
 * each one in order, cannot interleave.
 */
package app.core

class ResettableRegistry {
    private val resettables = ArrayList<Clearable>()

    fun register(resettable: Clearable): Boolean {
        synchronized(resettables) {
            return resettables.add(resettable)
        }
    }

    fun resetAll() =
        synchronized(resettables) {
            resettables.forEach { it.clear() }
        }
}
