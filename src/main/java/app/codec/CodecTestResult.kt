/*
 * Bundles one codec test's recorded frames with its encoder settings and codec counts.
 */
package app.codec

import com.prinovo.deviceinfo.codectest.CodecTestType

data class CodecTestResult(
    val type: CodecTestType,
    val testFrames: List<TestFrame>,
    val params: EncoderConfig,
    val decoderCount: Int,
    val encoderCount: Int
)
