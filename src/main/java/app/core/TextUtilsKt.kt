/*
 * Holds text and byte helpers. A splitter finds delimiter characters by predicate, feeds them into
 * MatchSequence and maps the resulting ranges to substrings. Other helpers format binary sizes,
 * replace prefixes, parse hex and percent values, and produce SHA-1 digests with hex output.
 */
package app.core

import java.nio.ByteBuffer
import java.security.MessageDigest

private fun CharSequence.findFirstMatch(predicate: (Char) -> Boolean, startIndex: Int): Pair<Int, Char>? {
    // A negative start is clamped to 0, and a start past lastIndex gives an empty range, so the
    // result is null.
    for (index in startIndex.coerceAtLeast(0)..this.lastIndex) {
        val item = this[index]
        if (predicate(item)) {
            return index to item
        }
    }
    return null
}

fun formatByteSize(size: Long): String {
    // Thresholds are strict: 1024 prints "1024 bytes" and 1536 prints "1.5 kb". Formatting uses
    // the default locale's decimal separator.
    if (size > 1024L * 1024 * 1024 * 1024) {
        return "%.1f TB".format(size.toDouble() / (1024L * 1024 * 1024 * 1024))
    }
    if (size > 1024L * 1024 * 1024) {
        return "%.1f GB".format(size.toDouble() / (1024L * 1024 * 1024))
    }
    if (size > 1024L * 1024) {
        return "%.1f MB".format(size.toDouble() / (1024L * 1024))
    }
    if (size > 1024L) {
        return "%.1f kb".format(size.toDouble() / 1024)
    }
    return "$size bytes"
}

internal fun CharSequence.splitToSequence(predicate: (Char) -> Boolean, limit: Int = 0): Sequence<String> {
    return splitMatches(predicate, limit = limit).map { this.substring(it) }
}

private fun CharSequence.splitMatches(predicate: (Char) -> Boolean, startIndex: Int = 0, limit: Int = 0): Sequence<IntRange> {
    require(limit >= 0) { "Limit must be non-negative, but was $limit." }
    // Each match consumes one character, the delimiter, so "a,,b" split on ',' yields "a", "",
    // "b". With limit 2 it yields "a" and then the rest as ",b".
    return MatchSequence(this, startIndex, limit) { input, index ->
        input.findFirstMatch(predicate, index)?.let { it.first to 1 }
    }
}


/**
 * Only a leading occurrence is replaced; otherwise the same string is returned.
 */
fun String.replacePrefix(prefix: CharSequence, replaceWith: String): String {
    var str = this
    if (str.startsWith(prefix)) {
        str = str.substring(prefix.length)
        str = replaceWith + str
    }
    return str
}

/**
 * The value is parsed as a Long so eight-digit values above 7FFFFFFF fit, then toInt keeps the low
 * 32 bits; "#FF000000" gives -16777216. Bad input throws NumberFormatException.
 */
fun String.parseHexInt(): Int = removePrefix("#").toLong(16).toInt()

/**
 * "50%" gives 0.5f and "0.5" gives 0.5f; non-numeric text gives null.
 */
fun String.parsePercentFloat(): Float? = if (this.endsWith("%")) {
    dropLast(1).toFloatOrNull()?.let { it / 100f }
} else {
    toFloatOrNull()
}

fun String.sha1Bytes() = MessageDigest.getInstance("SHA-1").digest(this.toByteArray())

fun ByteArray.sha1() = MessageDigest.getInstance("SHA-1").digest(this)

fun IntArray.sha1OfInts(): ByteArray {
    // ByteBuffer defaults to big-endian, so each int contributes four bytes, most significant
    // first.
    val bb = ByteBuffer.allocate(this.size * 4)
    this.forEach { bb.putInt(it) }
    bb.rewind()
    val data = ByteArray(this.size * 4)
    bb.get(data)
    return data.sha1()
}

fun ByteArray.toHex(): String {
    val result = CharArray(this.size * 2)

    var resultIndex = 0
    val digits = "0123456789ABCDEF".toCharArray()

    for (rawByte in this) {
        // Masking maps negative bytes into 0..255, so -1 becomes "FF": high nibble first,
        // uppercase digits.
        val rawByteInt = rawByte.toInt() and 0xff
        result[resultIndex++] = digits[rawByteInt ushr 4]
        result[resultIndex++] = digits[rawByteInt and 0x0f]
    }
    return String(result)
}
