/*
 * Converter kinds; SincConverter accepts SRC_SINC_FASTEST, FallbackConverter SRC_LINEAR.
 */
package com.prinovo.libsamplerate_kotlin

enum class ConverterType {
    SRC_SINC_FASTEST,
    SRC_ZERO_ORDER_HOLD,
    SRC_LINEAR
}
