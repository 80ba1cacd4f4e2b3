package app.maindispatcher

import qh.q0_2
import qh.v1_2

/**
 * Sealed, so every subclass must be declared in this package and module.
 */
sealed class HandlerDispatcherBase : v1_2(),q0_2
