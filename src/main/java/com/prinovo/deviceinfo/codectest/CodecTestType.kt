package com.prinovo.deviceinfo.codectest

/** What a codec test exercised. */
enum class CodecTestType {
    ENCODE
}
