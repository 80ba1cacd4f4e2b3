package app.preview.gesture

import android.graphics.Bitmap
import com.prinovo.app.motion.scene.SceneElement
import java.util.WeakHashMap

/** Timeline header thumbnails by element; an edited element is a new key and misses. */
object ThumbnailCache {
    val cache = WeakHashMap<SceneElement, Bitmap>()
}
