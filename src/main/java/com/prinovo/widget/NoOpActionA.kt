/*
 * Stateless singleton action that does nothing, for places where a callback is required.
 */
package com.prinovo.widget

internal object NoOpActionA : () -> Unit {
  override fun invoke() {
  }
}
