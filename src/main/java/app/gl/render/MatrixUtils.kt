package app.gl.render

import android.graphics.Matrix

/**
 * Default transform for render, leaving vertices unchanged.
 */
val identityMatrix = floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
            )

var enabled = false

/**
 * Utility, transform vertices from vertex buffer by using matrix.
 * Mainly for debugging targets and such things.
 */
fun VertexBuffer.transformVertices(matrix: Matrix) {
    val temp = FloatArray(2)
    // Needs at least x and y per vertex.
    if (componentsPerVertex() < 2) throw UnsupportedOperationException()
    val vc = vertexCount()
    for (i in 0 until vc) {
        // Only the first two components are mapped; with 3 per vertex, vertex 2 uses indices 6 and
        // 7.
        temp[0] = get(i * componentsPerVertex() + 0)
        temp[1] = get(i * componentsPerVertex() + 1)
        matrix.mapPoints(temp)
        set(i * componentsPerVertex() + 0, temp[0])
        set(i * componentsPerVertex() + 1, temp[1])
    }
}

/**
 * Transform geometry's vertex buffer, see [transformVertices]
 */
fun Geometry.transformGeometry(matrix: Matrix) {
    val buffer = vertexBuffer()
    buffer.transformVertices(matrix)
}
