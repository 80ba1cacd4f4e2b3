package app.features

import android.widget.VideoView
import java.lang.ref.WeakReference

/** The media browser's video that plays now, if any. */
var activeVideo: WeakReference<VideoView>? = null
