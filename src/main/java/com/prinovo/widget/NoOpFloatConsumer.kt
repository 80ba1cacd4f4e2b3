/*
 * Singleton callback that accepts a float and ignores it, keeping no state.
 */
package com.prinovo.widget

internal object NoOpFloatConsumer : Function1<Float, Unit> {
        override fun invoke(p1: Float) {
        }
    }
