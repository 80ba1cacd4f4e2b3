/*
 * Computes aspect-preserving sizes for placing a source rectangle in a container, in two modes. In
 * cover mode the result fills the container and may overflow one side; in fit (contain) mode it
 * lies inside the container and touches one side. Each function scales the source to the container
 * width, then checks the resulting height against the container height to choose which side to
 * match. Variants take Float, Int or mixed inputs, and the Int versions truncate by integer
 * division. fitSizeClamped also refuses to upscale, and only the two Int fit versions guard a zero
 * source side.
 */
package app.layout

import com.prinovo.app.motion.scene.Vector2D

fun coverSize(sourceWidth: Float, sourceHeight: Float, containerWidth: Float, containerHeight: Float): Pair<Float, Float> {
    // widthScaled is the source height after scaling to the container width; e.g. source 1920x1080
    // in a 1000x1000 container gives 1080*1000/1920 = 562.5, and heightScaled is 1920*1000/1080 ≈
    // 1777.8.
    val widthScaled = sourceHeight * containerWidth / sourceWidth
    val heightScaled = sourceWidth * containerHeight / sourceHeight
    // Matching the width covers only when the scaled height reaches the container height; in the
    // example 562.5 < 1000, so the result is (1777.8, 1000), overflowing the width.
    val needExtraWidth = (widthScaled >= containerHeight)
    return if (needExtraWidth) Pair(containerWidth, widthScaled) else Pair(heightScaled, containerHeight)
}

fun coverSizeFromInts(sourceWidth: Float, sourceHeight: Float, containerWidth: Int, containerHeight: Int): Pair<Float, Float> {
    val w = containerWidth.toFloat()
    val h = containerHeight.toFloat()
    val widthScaled = sourceHeight * w / sourceWidth
    val heightScaled = sourceWidth * h / sourceHeight
    val needExtraWidth = (widthScaled >= h)
    return if (needExtraWidth) Pair(w, widthScaled) else Pair(heightScaled, h)
}

fun coverSizeInts(sourceWidth: Int, sourceHeight: Int, containerWidth: Int, containerHeight: Int): Pair<Int, Int> {
    // Multiplies before dividing, so the fraction is truncated once at the end: 1080*1000/1920
    // gives 562.
    val widthScaled = sourceHeight * containerWidth / sourceWidth
    val heightScaled = sourceWidth * containerHeight / sourceHeight
    val needExtraWidth = (widthScaled >= containerHeight)
    return if (needExtraWidth) Pair(containerWidth, widthScaled) else Pair(heightScaled, containerHeight)
}

fun fitVector(target: Vector2D, to: Vector2D): Vector2D {
    // x is taken as width and y as height for both vectors.
    val (fitWidth, fitHeight) = fitSize(target.x, target.y, to.x, to.y)
    return Vector2D(fitWidth, fitHeight)
}

fun fitSize(sourceWidth: Float, sourceHeight: Float, containerWidth: Float, containerHeight: Float): Pair<Float, Float> {
    val widthScaled = sourceHeight * containerWidth / sourceWidth
    val heightScaled = sourceWidth * containerHeight / sourceHeight
    // The test flips to <= for contain: the same 1920x1080 source in 1000x1000 gives 562.5 <=
    // 1000, so the result is (1000, 562.5).
    val needExtraWidth = (widthScaled <= containerHeight)
    return if (needExtraWidth) Pair(containerWidth, widthScaled) else Pair(heightScaled, containerHeight)
}

/**
 * Aspect-fit (contain) helper for Int container sizes.
 */
fun fitSizeFromInts(sourceWidth: Float, sourceHeight: Float, containerWidth: Int, containerHeight: Int): Pair<Float, Float> {
    val w = containerWidth.toFloat()
    val h = containerHeight.toFloat()
    val widthScaled = sourceHeight * w / sourceWidth
    val heightScaled = sourceWidth * h / sourceHeight
    val needExtraWidth = (widthScaled <= h)
    return if (needExtraWidth) Pair(w, widthScaled) else Pair(heightScaled, h)
}

/**
 * Aspect-fit (contain) helper for Int inputs.
 * Mirrors fitSize(Float) but operates on Ints.
 */
fun fitSizeInts(sourceWidth: Int, sourceHeight: Int, containerWidth: Int, containerHeight: Int): Pair<Int, Int> {
    // A zero source side would divide by zero, so the container size is returned unchanged.
    if (sourceWidth == 0 || sourceHeight == 0) return Pair(containerWidth, containerHeight)
    val widthScaled = sourceHeight * containerWidth / sourceWidth
    val heightScaled = sourceWidth * containerHeight / sourceHeight
    val needExtraWidth = (widthScaled <= containerHeight)
    return if (needExtraWidth) Pair(containerWidth, widthScaled) else Pair(heightScaled, containerHeight)
}

/** Clamp-only policy: do not upscale beyond original source size; otherwise contain fit. */
fun fitSizeClamped(sourceWidth: Int, sourceHeight: Int, containerWidth: Int, containerHeight: Int): Pair<Int, Int> {
    // A zero source side yields 1x1 here, unlike fitSizeInts, which returns the container.
    if (sourceWidth == 0 || sourceHeight == 0) return Pair(1, 1)
    // If source already fits container at 1:1, do clamp-only and never upscale
    if (sourceWidth <= containerWidth && sourceHeight <= containerHeight) {
        return Pair(sourceWidth, sourceHeight)
    }
    // Otherwise, compute aspect-preserving fit (contain) as usual
    val widthScaled = sourceHeight * containerWidth / sourceWidth
    val heightScaled = sourceWidth * containerHeight / sourceHeight
    // e.g. 2000x1000 in 1000x1000 gives widthScaled 500 <= 1000, so (1000, 500); an 800x600 source
    // returned early above and never reaches this line.
    val needExtraWidth = (widthScaled <= containerHeight)
    return if (needExtraWidth) Pair(containerWidth, widthScaled) else Pair(heightScaled, containerHeight)
}
