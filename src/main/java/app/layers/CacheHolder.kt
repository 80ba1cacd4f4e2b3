/*
 * Builds one shared thumbnail cache from the application context and its thumbnail directory.
 */
package app.layers

import app.ads.APP
import app.core.ContextProvider
import app.core.ProjectFiles
import app.videothumb.ThumbnailCache

val cache = ThumbnailCache(ContextProvider(APP.applicationContext),
    ProjectFiles.thumbnailDir(APP.applicationContext))
