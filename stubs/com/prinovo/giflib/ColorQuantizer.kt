// Stands in for the native GIF encoder library's quantizer choice (com.prinovo.giflib, JNI).
package com.prinovo.giflib

enum class ColorQuantizer { MedianCut }
