/*
 * Supplies a fixed debug line as a lambda, built only when invoked.
 */
package com.prinovo.account

private object MiddlewareCallLogMessage : () -> String {
  override fun invoke(): String {
    return "IAP: getSkusInternal: Calling middleware";
  }
}
