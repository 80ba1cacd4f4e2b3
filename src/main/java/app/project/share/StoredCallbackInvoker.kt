/*
 * Runs whatever callback the holder contains when invoked, not the one present at construction.
 */
package app.project.share

import kotlin.jvm.internal.Ref

internal class StoredCallbackInvoker(private val ref: Ref.ObjectRef<() -> Unit>) : () -> Unit {
    override fun invoke() {
        ref.element.invoke()
    }
}
