/*
 * Common base for IAP exceptions; each subclass must supply a message.
 */
package com.prinovo.account

abstract class IAPException(message: String) : Exception(message)
