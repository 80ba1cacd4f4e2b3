/*
 * Do-nothing callback singleton; invoking it has no effect and keeps no state.
 */
package com.prinovo.widget

internal object NoOpActionB : () -> Unit {
  override fun invoke() {
  }
}
