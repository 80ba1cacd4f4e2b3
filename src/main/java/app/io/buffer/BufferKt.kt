package app.io.buffer

import app.io.buffer.Buffer
import ci.Options
import ci.Segment
import ci.b_2

internal val HEX_DIGIT_BYTES: ByteArray = b_2.a("0123456789abcdef")

/**
 * Returns true if the range within this buffer starting at `segmentPos` in `segment` is
 * equal to `bytes[bytesOffset..bytesLimit)`.
 */
fun rangeEquals(
    segment: Segment,
    segmentPos: Int,
    bytes: ByteArray,
    bytesOffset: Int,
    bytesLimit: Int
): Boolean {
    // Nothing checks the buffer's length. The caller must ensure at least bytesLimit - bytesOffset
    // bytes follow segmentPos, or the walk runs past the data it has.
    var seg = segment
    var pos = segmentPos
    var limit = seg.limit
    var data = seg.data

    var i = bytesOffset
    while (i < bytesLimit) {
    // The segment switch comes before the read, so a start with segmentPos equal to limit begins
    // at the next segment.
    if (pos == limit) {
        seg = seg.next!!
        data = seg.data
        pos = seg.pos
        limit = seg.limit
    }

    if (data[pos] != bytes[i]) return false
    pos++
    i++
}

return true
}

/**
 * Removes a line delimiter (`\n` or `\r\n`) and returns the bytes before it as a string.
 */
fun Buffer.readUtf8Line(newline: Long): String {
    return when {
        // newline is the index of the '\n'. For "ab\r\n", newline is 3, so two bytes are read and
        // the "\r\n" is skipped. At index 0 there is no byte before it to check.
        newline > 0 && getByte(newline - 1) == '\r'.code.toByte() -> {
            // Read everything until '\r\n', then skip the '\r\n'.
            val result = readUtf8(newline - 1)
            skip(2)
            result
        }
        else -> {
            // Read everything until '\n', then skip the '\n'.
            val result = readUtf8(newline)
            skip(1) // Skip '\n'.
            result
        }
    }
}

fun Buffer.selectPrefix(options: Options, selectTruncated: Boolean = false): Int {
    // With an empty buffer the result is -2 when a truncated match is asked for, and -1 otherwise.
    var head: Segment? = this.head ?: return if (selectTruncated) -2 else -1 // No bytes to match.
    var data = head!!.data
    var pos = head.pos
    var limit = head.limit

    var triePos = 0
    val trie = options.trie
    var result = -1

    outer@ while (true) {
        // A negative node value means a scan of that many bytes, followed by the next step. Any
        // other value is a count of choice bytes, followed by the same number of next steps.
        val scanOrSelect = trie[triePos++]

        val possibleResult = trie[triePos++]
        // -1 means no option ends at this node. Any other value is kept as the longest match so
        // far and returned if the search fails later.
        if (possibleResult != -1) {
            result = possibleResult
        }

        if (head == null) {
            break // We were exhausted.
        }
        val nextStep: Int

        if (scanOrSelect < 0) {
            // Scan: take multiple bytes from the buffer and the trie, looking for any mismatch.
            val scanByteCount = -1 * scanOrSelect
            var trieCursor = triePos
            val possiblePrefixEnd = triePos + scanByteCount
            while (true) {
                val byteCursor = pos++
                val b = data[byteCursor].toInt() and 0xff
                val scanByte = trie[trieCursor++]
                if (b != scanByte) return result // Fail 'cause we found a mismatched scan byte.
                val scanComplete = trieCursor == possiblePrefixEnd

                // Advance to the next buffer segment if this one is exhausted.
                if (pos == limit) {
                    head = head!!.next
                    pos = head!!.pos
                    data = head.data
                    limit = head.limit
                    // The segments form a ring, so getting back to this.head means every buffered
                    // byte has been read.
                    if (head === this.head) {
                        if (!scanComplete) break@outer // We were exhausted but the scan isn't complete.
                        head = null // We were exhausted at the end of the scan.
                    }
                }

                if (scanComplete) {
                    nextStep = trie[trieCursor]
                    break
                }
            }
        } else {
            // Select: take one byte from the buffer and find a match in the trie.
            val selectChoiceCount = scanOrSelect
            val b = data[pos++].toInt() and 0xff
            val selectLimit = triePos + selectChoiceCount
            while (true) {
                if (triePos == selectLimit) {
                    return result // Fail 'cause we couldn't find a matching option.
                }
                if (b == trie[triePos]) {
                    val selectedOffset = trie[triePos + selectChoiceCount]

                    // Advance to the next buffer segment if this one is exhausted.
                    if (pos == limit) {
                        head = head!!.next
                        pos = head!!.pos
                        data = head.data
                        limit = head.limit
                        if (head === this.head) {
                            head = null // No more segments! The next trie node will be the last.
                        }
                    }

                    nextStep = selectedOffset
                    break
                }
                triePos++
            }
        }

        // A non-negative step is the index of the matched option. A negative step is the negated
        // trie offset of the next node.
        if (nextStep >= 0) return nextStep // Found a match!
        triePos = -nextStep // Found another node to continue the search.
    }

    // We break out of the loop above when we've exhausted the buffer without exhausting the trie.
    return if (!selectTruncated) result else -2
}
