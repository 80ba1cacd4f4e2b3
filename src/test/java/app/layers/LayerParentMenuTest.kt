package app.layers

import android.widget.FrameLayout
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayerParentMenuTest {
    @Test
    fun offersOtherLayersAndRefusesTheLayerItselfAndItsChildren() {
        val context = RuntimeEnvironment.getApplication()
        val a = SceneElement(SceneElementType.Shape, 0, 1000, 1, "A")
        val child = SceneElement(SceneElementType.Shape, 0, 1000, 2, "Child", parent = 1)
        val grandchild = SceneElement(SceneElementType.Shape, 0, 1000, 3, "Grandchild", parent = 2)
        val other = SceneElement(SceneElementType.Shape, 0, 1000, 4, "Other")
        val scene = Scene(width = 100, height = 100, elements = listOf(a, child, grandchild, other))
        val picked = ArrayList<Long?>()
        val adapter = LayerParentMenu.LayerListAdapter(scene.elements, a, scene, SceneThumbnailMaker("test", context, 32, 32), false, { picked += it }) {}
        val parent = FrameLayout(context)

        val enabled = scene.elements.indices.map { i ->
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            if (holder.itemView.isEnabled) holder.itemView.performClick()
            holder.itemView.isEnabled
        }
        assertEquals(listOf(false, false, false, true), enabled)
        assertEquals(listOf<Long?>(4), picked)
    }
}
