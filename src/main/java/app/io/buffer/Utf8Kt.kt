/*
 * Holds UTF-8 and hex helpers. utf8CharCount decodes one code point per step, checks continuation
 * bytes, overlong forms, surrogates and the Unicode range, and adds up UTF-16 chars until it
 * reaches the code point at charIndex. A malformed sequence or a disallowed control character ends
 * the walk with -1, unless it sits exactly at charIndex. hexDigitValue turns one hex character
 * into its value, and writeTo passes a slice straight to okio's Buffer.write.
 */
package app.io.buffer

import okio.Buffer
import okio.ByteString

internal val HEX_DIGIT_CHARS: CharArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Returns the number of UTF-16 chars before the code point at [charIndex], or -1 if a malformed
 * sequence or a control character comes before it.
 */
internal fun utf8CharCount(bs: ByteArray, charIndex: Int): Int {
    val length: Int = bs.size
    var i: Int = 0
    var count = 0
    var charCount = 0
    while (i < length) {
        val c0: Int = bs[i].toInt()
        val codePoint: Int
        // A non-negative signed byte has its top bit clear, so it is a whole ASCII char.
        if (c0 >= 0) {
            // 1-byte (ASCII) character.
            codePoint = c0
            i++
        } else if (c0 shr 5 == -2) {
            // 2-byte UTF-8 sequence.
            if (length <= i + 1) {
                // If the sequence is cut off at the array's end and sits at the target index, the
                // chars counted so far are still the answer.
                return if (count == charIndex) charCount else -1
            }

            val c1: Int = bs[i + 1].toInt()
            // Each continuation byte must match 10xxxxxx.
            if (c1 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            // The xor with 0xf80 cancels the lead and continuation marker bits along with sign
            // extension. For example, bytes C3 A9 give 0xE9.
            codePoint = c1 xor 0xf80 xor (c0 shl 6)
            // A value below 0x80 could have fit in one byte, so this overlong form is rejected.
            if (codePoint < 0x80) {
                return if (count == charIndex) charCount else -1
            }

            i += 2
        } else if (c0 shr 4 == -2) {
            // 3-byte UTF-8 sequence.
            if (length <= i + 2) {
                return if (count == charIndex) charCount else -1
            }

            val c1: Int = bs[i + 1].toInt()
            if (c1 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            val c2: Int = bs[i + 2].toInt()
            if (c2 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            codePoint = c2 xor -0x1e080 xor (c1 shl 6) xor (c0 shl 12)
            // This form is overlong if the value would fit in two bytes.
            if (codePoint < 0x800) {
                return if (count == charIndex) charCount else -1
            } else if (codePoint in 0xd800..0xdfff) {
                return if (count == charIndex) charCount else -1
            }

            i += 3
        } else if (c0 shr 3 == -2) {
            // 4-byte UTF-8 sequence.
            if (length <= i + 3) {
                return if (count == charIndex) charCount else -1
            }

            val c1: Int = bs[i + 1].toInt()
            if (c1 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            val c2: Int = bs[i + 2].toInt()
            if (c2 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            val c3: Int = bs[i + 3].toInt()
            if (c3 and 0xc0 != 0x80) {
                return if (count == charIndex) charCount else -1
            }

            codePoint = c3 xor 0x381f80 xor (c2 shl 6) xor (c1 shl 12) xor (c0 shl 18)
            // Values beyond U+10FFFF are out of range, and values below 0x10000 are overlong.
            if (codePoint > 0x10ffff) {
                return if (count == charIndex) charCount else -1
            } else if (codePoint in 0xd800..0xdfff) {
                return if (count == charIndex) charCount else -1
            } else if (codePoint < 0x10000) {
                return if (count == charIndex) charCount else -1
            }

            i += 4
        } else {
            // A stray continuation byte or an over-long lead byte stops the walk here.
            return if (count == charIndex) charCount else -1
        }

        // count is the index of the code point just decoded. This check runs before the control
        // check, so charIndex 0 always returns 0.
        if (count++ == charIndex) return charCount
        // Newline and carriage return are allowed. Other C0 and C1 controls, DEL and U+FFFD return
        // -1 whatever charIndex is.
        if ((codePoint != 0xa && codePoint != 0xd && (codePoint in 0..0x1f || codePoint in 0x7f..0x9f)) || codePoint == 0xfffd) {
            return -1
        }

        // Code points above the BMP take a surrogate pair.
        charCount += if (codePoint < 0x10000) 1 else 2
    }
    // Reached when charIndex lies past the last code point, so the result is the text's full
    // UTF-16 length.
    return charCount
}

internal val Char.hexDigitValue: Int
    get() {
        return when (this) {
            in '0'..'9' -> {
                this - '0'
            }
            in 'a'..'f' -> {
                // For example, 'c' gives 2 + 10 = 12.
                this - 'a' + 10
            }
            in 'A'..'F' -> {
                this - 'A' + 10
            }
            else -> {
                throw IllegalArgumentException("Unexpected hex digit: $this")
            }
        }
    }

internal fun ByteString.writeTo(buffer: Buffer, offset: Int, byteCount: Int) {
    buffer.write(this, offset, byteCount)
}
