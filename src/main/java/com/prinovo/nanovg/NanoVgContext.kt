package com.prinovo.nanovg

/**
 * One NanoVG instance of a GL context; the native instance is made on first use.
 */
class NanoVgContext {
    private var created = false
    val handle: Long by lazy { created = true; NanoVGWrapper.newInstance() }

    fun release() {
        if (created) NanoVGWrapper.freeInstance(handle)
    }
}
