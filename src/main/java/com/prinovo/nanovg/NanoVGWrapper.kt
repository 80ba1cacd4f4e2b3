/*
 * Declares the JNI bindings to a native NanoVG vector-graphics library, mapping each Kotlin call
 * to the matching native function. newInstance returns an opaque Long handle, and every other
 * function takes that handle as its first argument. In NanoVG, a frame runs from beginFrame to
 * endFrame (or cancelFrame). Path calls build shapes, and fill or stroke renders them with the
 * current paint, transform and scissor state. The native library must be loaded before any of
 * these calls, or the JVM throws UnsatisfiedLinkError.
 */
package com.prinovo.nanovg

/**
 * Kotlin wrapper for NanoVG native methods
 * Provides JNI interface to native NanoVG library
 */
internal object NanoVGWrapper {
    
    // Lifecycle methods
    external fun newInstance(): Long
    external fun deleteInternal(handle: Long)
    external fun reset(handle: Long)
    external fun freeInstance(handle: Long)
    /**
     * windowWidth and windowHeight are the logical size, and devicePixelRatio scales them to
     * framebuffer pixels.
     */
    external fun beginFrame(handle: Long, windowWidth: Int, windowHeight: Int, devicePixelRatio: Float)
    external fun beginPath(handle: Long)
    // Frame methods
    external fun cancelFrame(handle: Long)
    external fun endFrame(handle: Long)
    
    // Path creation
    external fun rect(handle: Long, x: Float, y: Float, w: Float, h: Float)
    external fun roundedRect(handle: Long, x: Float, y: Float, w: Float, h: Float, r: Float)
    /**
     * The four corner radii run clockwise from top-left, so each corner can be rounded
     * differently.
     */
    external fun roundedRectVarying(handle: Long, x: Float, y: Float, w: Float, h: Float, radTopLeft: Float, radTopRight: Float, radBottomRight: Float, radBottomLeft: Float)
    
    // Rendering
    external fun fill(handle: Long)
    external fun stroke(handle: Long)
    
    // Paint/Color
    external fun fillColor(handle: Long, r: Float, g: Float, b: Float, a: Float)
    external fun strokeColor(handle: Long, r: Float, g: Float, b: Float, a: Float)
    external fun strokeWidth(handle: Long, size: Float)
    external fun miterLimit(handle: Long, limit: Float)

    /**
     * cap and join are passed as plain Ints, so callers must supply the native library's enum
     * values.
     */
    external fun lineCap(handle: Long, cap: Int)
    external fun lineJoin(handle: Long, join: Int)

    // Shapes and path building
    external fun ellipse(handle: Long, cx: Float, cy: Float, rx: Float, ry: Float)
    external fun circle(handle: Long, cx: Float, cy: Float, r: Float)

    // Scissoring
    external fun scissor(handle: Long, x: Float, y: Float, w: Float, h: Float)
    external fun intersectScissor(handle: Long, x: Float, y: Float, w: Float, h: Float)
    external fun resetScissor(handle: Long)

    // Image/texture management
    external fun deleteImage(handle: Long, image: Int)

    // State save/restore
    external fun save(handle: Long)
    external fun restore(handle: Long)
    
    // Transformations
    external fun resetTransform(handle: Long)
    /**
     * Multiplies the current transform by the affine matrix [a c e; b d f; 0 0 1].
     */
    external fun transform(handle: Long, a: Float, b: Float, c: Float, d: Float, e: Float, f: Float)
    external fun translate(handle: Long, x: Float, y: Float)
    external fun scale(handle: Long, sx: Float, sy: Float)
    /**
     * In NanoVG, the angle is in radians.
     */
    external fun rotate(handle: Long, angle: Float)

    // Additional path/paint controls
    external fun arcTo(handle: Long, x1: Float, y1: Float, x2: Float, y2: Float, radius: Float)
    /**
     * dir is NanoVG's winding constant, passed as an Int.
     */
    external fun arc(handle: Long, cx: Float, cy: Float, r: Float, a0: Float, a1: Float, dir: Int)
    external fun quadTo(handle: Long, cx: Float, cy: Float, x: Float, y: Float)
    external fun bezierTo(handle: Long, c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float)

    // Composite ops and global alpha
    external fun globalAlpha(handle: Long, alpha: Float)
    external fun globalCompositeOperation(handle: Long, op: Int)
    external fun globalCompositeBlendFunc(handle: Long, sfactor: Int, dfactor: Int)
    external fun globalCompositeBlendFuncSeparate(handle: Long, srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int)

    // Shape AA and winding
    external fun pathWinding(handle: Long, dir: Int)
    /**
     * Takes an Int rather than Boolean, matching the native signature.
     */
    external fun shapeAntiAlias(handle: Long, enabled: Int)

    // Misc path
    external fun moveTo(handle: Long, x: Float, y: Float)
    external fun lineTo(handle: Long, x: Float, y: Float)
    external fun closePath(handle: Long)

    // Skew transforms
    external fun skewX(handle: Long, angle: Float)
    external fun skewY(handle: Long, angle: Float)
    external fun debugDumpPathCache(handle: Long)
}
