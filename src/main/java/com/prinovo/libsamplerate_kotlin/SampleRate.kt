/*
 * Creates, resets and drives a resampling state: createState checks the channel count, lets
 * setupConverter install a converter's callbacks on an SrcPrivate, then resets it. processData
 * validates each call and dispatches to the installed constant- or variable-ratio callback. The
 * last ratio and position carry over between calls, and resetState clears them.
 */
package com.prinovo.libsamplerate_kotlin

import app.resample.ConverterState
import app.resample.ScratchData
import app.resample.SrcPrivate
import kotlin.math.abs

/**
 * Tries each converter init in turn, moving to the next when one throws; zohInit, for example,
 * throws for anything other than SRC_ZERO_ORDER_HOLD.
 */
fun setupConverter(src: SrcPrivate, converter_type: ConverterType) {
    try {
        SincConverter.sincInit(src, converter_type)
    } catch (e: Exception) {
        try {
            ZohConverter.zohInit(src, converter_type)
        } catch (e: Exception) {
            FallbackConverter.fallbackInit(src, converter_type)
        }
    }
}

 fun createState(converterType: ConverterType, channels: Int): ConverterState {
    val src = SrcPrivate()
    if (channels < 1) throw SRC_ERR_BAD_CHANNEL_COUNT()
    src.channels = channels
    src.mode = ConverterMode.SRC_MODE_PROCESS

    setupConverter(src, converterType)

    // Runs after setup so the converter's reset callback is already installed.
    resetState(src)

    return src
}

 fun processData(state: ConverterState, data: ScratchData) {

     val src = state as? SrcPrivate ?: throw SRC_ERR_BAD_STATE()


     if (src.variProcess == null || src.constProcess == null) {
         throw SRC_ERR_BAD_PROC_PTR()
     }

     if( src.mode != ConverterMode.SRC_MODE_PROCESS ) throw SRC_ERR_BAD_MODE()

     if( data.inputData == null || data.outputData == null) throw SRC_ERR_BAD_DATA_PTR()

     val srcRatio = data.srcRatio
     if( srcRatio < 1.0 / 256.0 || srcRatio > 256.0) throw SRC_ERR_BAD_SRC_RATIO()

     if (data.inputFrames < 0) data.inputFrames = 0
     if (data.outputFrames < 0) data.outputFrames = 0

     data.inputUsed = 0
     data.outputGen = 0

     // After a reset lastRatio is 0, so the first call adopts the requested ratio and takes the
     // constant path.
     if (src.lastRatio < 1.0 / 256.0)
         src.lastRatio = data.srcRatio

     // Ratios that differ by less than 1e-15 count as unchanged.
     if (abs(src.lastRatio - data.srcRatio) < 1e-15) {
         src.constProcess?.invoke(src,data)
     } else {
         src.variProcess?.invoke(src,data)
     }
 }

 fun resetState(state: ConverterState) {
     val src = state as? SrcPrivate ?: throw SRC_ERR_BAD_STATE()
     src.reset?.invoke(src)
     src.lastPosition = 0.0
     src.lastRatio = 0.0
     src.savedData = null
     src.savedDataInset = 0
     src.savedFrames = 0L
 }
