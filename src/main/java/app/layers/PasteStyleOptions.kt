/*
 * Wraps a set of paste options in a value type with data-class equality.
 */
package app.layers

import com.prinovo.widget.PasteOption

data class PasteStyleOptions(val pasteOpt:Set<PasteOption>)
