package app.videothumb

import app.core.ContextProvider
import java.io.File

/** Thumbnails kept as files in [dir], read and written through the context of [contextProvider]. */
class ThumbnailCache(val contextProvider: ContextProvider, val dir: File)
