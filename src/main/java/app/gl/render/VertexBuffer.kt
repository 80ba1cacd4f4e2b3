/*
 * Holds vertex floats in a mutable array that can be edited by index. Each toFloatBuffer call
 * copies them into a new native-order direct buffer.
 */
package app.gl.render

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Vertex data, [components] floats per vertex.
 */
class VertexBuffer(private val data: FloatArray, private val components: Int) {
    fun componentsPerVertex() = components
    /**
     * Integer division: 10 floats at 2 per vertex give 5 vertices, and any leftover float is
     * dropped.
     */
    fun vertexCount() = data.size / components
    operator fun get(i: Int) = data[i]
    operator fun set(i: Int, v: Float) { data[i] = v }

    fun toFloatBuffer(): FloatBuffer =
        ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(data); position(0) }
}
