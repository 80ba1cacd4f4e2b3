/*
 * Checks the scene XML reader and writer against fixture files. One fixture is read and its parsed
 * values checked, then it is written and read again and must compare equal to the first read. An
 * older-format fixture must come out upgraded, and two corrupted copies of a fixture must throw
 * MalformedSceneException. Robolectric runs with the plain Application class, so the app's own
 * Application class is not created.
 */
package com.prinovo.app.motion.scene

import com.prinovo.app.motion.easing.CubicBezierEasing
import com.prinovo.app.motion.scene.serializer.MalformedSceneException
import com.prinovo.app.motion.scene.serializer.serializeScene
import com.prinovo.app.motion.scene.serializer.unserializeScene
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SceneSerializerTest {
    /**
     * Resolves [name] relative to this class's package among the test resources; a missing fixture
     * fails with a NullPointerException from the non-null assertion.
     */
    private fun resource(name: String) = javaClass.getResource(name)!!.readText()

    @Test
    fun readsWritesAndRereadsAProject() {
        val scene = unserializeScene(resource("two-layers.xml"))

        assertEquals(listOf(SceneElementType.Shape, SceneElementType.Drawing), scene.elements.map { it.type })
        val box = scene.elements[0]
        assertEquals(CubicBezierEasing(0.42f, 0f, 0.58f, 1f), box.transform.location.keyframes[1].easing)
        assertEquals(SolidColor.RED, box.fillColor.valueAtTime(0.5f))
        val effect = box.visualEffectAtPosition(0)
        assertEquals(4f, effect.parameters.getValue("levels").floatValue.valueAtTime(0f))
        assertEquals(SolidColor(0f, 1f, 0f, 1f), effect.parameters.getValue("tint").colorValue.valueAtTime(0f))
        assertEquals(2, scene.elements[1].drawing.strokes[0].points.size)

        // Holds only if the writer keeps every field that Scene's equality compares.
        assertEquals(scene, unserializeScene(serializeScene(scene)))
    }

    @Test
    fun upgradesAnOlderFormatOnLoad() {
        val scene = unserializeScene(resource("old-format.xml"))

        assertEquals(105, scene.formatVersion)
        // 102: layers with a fill of their own get the intrinsic fill
        assertEquals(FillType.INTRINSIC, scene.elements[0].fillType)
        // 103: a nested scene as long as its element plays at adjusted speed
        assertEquals(ReTimingMethod.ADJUST_SPEED, scene.elements[1].nestedScene.reTimingMethod)
        // The nested scene keeps its own version, while the outer scene reports 105.
        assertEquals(103, scene.elements[1].nestedScene.formatVersion)
    }

    @Test(expected = MalformedSceneException::class)
    fun missingClosingTagIsMalformed() {
        // Dropping the root's closing tag leaves the XML unterminated.
        unserializeScene(resource("two-layers.xml").replace("</scene>", ""))
    }

    @Test(expected = MalformedSceneException::class)
    fun unknownElementTypeIsMalformed() {
        // Both tags are renamed, so the XML stays well-formed and only the element type is
        // unknown.
        unserializeScene(resource("two-layers.xml").replace("<drawing ", "<hologram ").replace("</drawing>", "</hologram>"))
    }
}
