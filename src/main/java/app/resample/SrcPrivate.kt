/*
 * Mutable per-converter state: last ratio and position, channel count, mode and a ResampleData
 * payload, plus function slots for variable- and constant-ratio processing, reset and copy that
 * take this state; callback and saved-sample fields sit alongside.
 */
package app.resample

import com.prinovo.libsamplerate_kotlin.ConverterMode

data class SrcPrivate(
    var lastRatio: Double = 0.0,
    var lastPosition: Double = 0.0,

    var error: Exception? = null,
    var channels: Int = 1,
    var mode: ConverterMode? = null,
    var privateData: ResampleData? = null,

    var variProcess: ((SrcPrivate, ScratchData) -> Unit)? = null,
    var constProcess: ((SrcPrivate, ScratchData) -> Unit)? = null,
    var reset: ((SrcPrivate) -> Unit)? = null,
    var copy: ((SrcPrivate,SrcPrivate) -> Unit)? = null,

    var callbackFunc: ((CallbackData,Any) -> Long)? = null,
    var userCallbackData: CallbackData? = null,

    var savedFrames: Long = 0,
    var savedData: FloatArray? = null,
    var savedDataInset: Int = 0,
    val scratchSrcData: ScratchData = ScratchData()
): ConverterState
