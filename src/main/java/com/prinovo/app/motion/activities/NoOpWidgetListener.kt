/*
 * Accepts any PasteOption and does nothing with it; a single shared placeholder listener.
 */
package com.prinovo.app.motion.activities

import com.prinovo.widget.PasteOption

@Suppress("OVERRIDE_BY_INLINE")
internal object NoOpWidgetListener : Function1<PasteOption, Unit> {
    override inline fun invoke(p1: PasteOption) { }
}
