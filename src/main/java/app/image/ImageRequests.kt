/*
 * Builds Fresco drawee controllers. newControllerBuilder gives a bare builder, while Builder
 * gathers a source uri, progressive rendering and rotation into an image request and wraps it in a
 * controller. newBuilder and builder both return a new Builder.
 */
package app.image

import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

/** Fresco controllers for the image views, in the builder forms the callers use. */
object ImageRequests {
    fun newControllerBuilder(): PipelineDraweeControllerBuilder = Fresco.newDraweeControllerBuilder()

    fun newBuilder() = Builder()

    fun builder() = Builder()

    class Builder {
        private var uri: Uri? = null
        private var progressive = false
        private var autoRotate = false

        fun withUri(uri: Uri) = apply { this.uri = uri }

        // Sets the same field as withUri, so whichever of the two is called last decides the
        // source.
        fun setSource(url: String) = apply { uri = Uri.parse(url) }

        fun setProgressive(progressive: Boolean) = apply { this.progressive = progressive }

        fun autoRotate(autoRotate: Boolean) = apply { this.autoRotate = autoRotate }

        fun build(): DraweeController {
            // Without autoRotate the request disables rotation, so the image is shown as stored,
            // whatever its orientation metadata says.
            val request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(progressive)
                .setRotationOptions(if (autoRotate) RotationOptions.autoRotate() else RotationOptions.disableRotation())
                .build()
            return Fresco.newDraweeControllerBuilder().setImageRequest(request).build()
        }
    }
}
