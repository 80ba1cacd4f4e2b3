/*
 * Calling modes a sample-rate converter state is created for.
 */
package com.prinovo.libsamplerate_kotlin

enum class ConverterMode {
    SRC_MODE_PROCESS
}
