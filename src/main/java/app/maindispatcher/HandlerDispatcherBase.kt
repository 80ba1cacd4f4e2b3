/*
 * Sealed base that joins a main coroutine dispatcher with delay scheduling.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.maindispatcher

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

sealed class HandlerDispatcherBase : MainCoroutineDispatcher(),Delay
