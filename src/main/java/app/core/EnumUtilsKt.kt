/*
 * Finds an enum constant by exact name; null if absent or array null.
 */
package app.core

fun <T: Enum<T>> findEnumByName(es: Array<T>?, name: String) = es?.find { it.name == name }
