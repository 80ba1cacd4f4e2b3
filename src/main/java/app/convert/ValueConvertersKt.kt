package app.convert

import java.util.Locale

/**
 * Converts [this] to a Boolean value.
 *
 * @return false if the value is null, false if the value is a number equal to the Int 0,
 * true if the value is a number other than that, true if the value is a string whose trimmed
 * lowercase value is exactly equal to "true", the value itself if it is a Boolean,
 * otherwise it will return false.
 */
fun Any?.toBoolean(): Boolean {
    // Numbers are compared with equals against the Int 0, so 0L or 0.0 give true. Strings are
    // lowercased with Locale.ENGLISH, so " TRUE " is true and "1" is false.
    return when (this) {
        null -> false
        is Boolean -> this
        is Number -> this != 0
        is String -> this.trim().lowercase(Locale.ENGLISH) == "true"
        else -> false
    }
}

/**
 * Converts a value into an integer value.
 *
 * @return 0 if the value is null, of an unsupported type, or a string that doesn't parse to an
 * integer, otherwise it will return the value of the integer.
 */
fun Any?.toInt(): Int {
    // Other Number types are truncated or wrapped by toInt, so 3.9 gives 3. Strings are not
    // trimmed, so " 12" and "3.5" give 0.
    return when (this) {
        is Int -> this
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: 0
        else -> 0
    }
}

/**
 * Converts a value into a Long value.
 *
 * @return null if the value is null or of an unsupported type, null if the value is a string
 * that doesn't parse as a long, otherwise it will return the value of the long.
 */
fun Any?.toLong(): Long? {
    // A fractional string such as "12.0" gives null, while a Double is truncated.
    return when (this) {
        is Long -> this
        is Number -> this.toLong()
        is String -> this.toLongOrNull()
        else -> null
    }
}

/**
 * Coerces a value to a map of string keys to any value.
 *
 * @return an empty map if the value is null, or the value is not a map, otherwise it returns
 * the map as a map of string keys.
 */
fun Any?.toStringMap(): Map<String, Any?> {
    // Keys go through asString, so a null key becomes "". Keys with the same string form collapse,
    // and the last entry wins.
    return when (this) {
        null -> mapOf()
        is Map<*, *> -> this.asIterable().associate { (it.key.asString() to it.value) }
        else -> mapOf()
    }
}

/**
 * Converts a value to a string.
 *
 * @return an empty string if the value is null, the string value if the value is already a
 * [String], otherwise this will return the result of [Any.toString].
 */
fun Any?.asString(): String {
    return when (this) {
        null -> ""
        is String -> this
        else -> this.toString()
    }
}
