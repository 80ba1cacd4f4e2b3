/*
 * Singleton callback that accepts an int and ignores it, keeping no state.
 */
package com.prinovo.widget

internal object NoOpIntConsumer : Function1<Int, Unit> {
        override fun invoke(u: Int) {
        }
    }
