/*
 * Shows a popup list of a scene's non-audio elements so a user can pick one for the selected
 * element, or tap the container to report null instead. show builds the popup and hands a reversed
 * element list to LayerListAdapter, which binds each row's label, icon, colour bar and parent
 * markers. Rows for the selected element itself and for elements that indirectParent flags are
 * dimmed and disabled. Thumbnails are rendered asynchronously by the thumbnail maker and kept in a
 * weak map owned by each adapter. A tap on a row reports its id through actionListener and then
 * dismisses the popup.
 */
package app.layers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import com.prinovo.app.motion.persist.AppPreferences
import com.prinovo.app.motion.scene.Scene
import com.prinovo.app.motion.scene.SceneElement
import com.prinovo.app.motion.scene.SceneElementType
import com.prinovo.app.motion.scene.SceneThumbnailMaker
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.asKeyable
import com.prinovo.app.motion.scene.boundsAtTime
import com.prinovo.app.motion.scene.directParent
import com.prinovo.app.motion.scene.missingMedia
import com.prinovo.app.motion.scene.indirectParent
import com.prinovo.app.motion.scene.scaledBy
import com.prinovo.app.motion.scene.toInt
import com.prinovo.app.motion.scene.translatedBy
import com.prinovo.app.motion.scene.valueAtTime
import com.prinovo.app.motion.scene.makeThumbnailAsync
import com.prinovo.app.motion.scene.visualeffect.visualEffectById
import com.prinovo.motioz.R
import java.util.WeakHashMap
import kotlin.math.roundToInt

class LayerParentMenu(
    val context: Context,
    val dark: Boolean = true,
    val scene: Scene,
    val thumbnailMaker: SceneThumbnailMaker)
{


    /**
     * Popup width in pixels, applied only when positive; at 0 the PopupWindow keeps its default
     * width.
     */
    var width = 0

    // Shows the parent-layer picker popup below the anchor.
    fun show(anchor: View, xOffset: Int = 0, yOffset: Int = 0, selectedElement: SceneElement, actionListener: (Long?) -> Unit) {
        // Audio elements never appear in the list; the rest keep scene order in a new ArrayList.
        val layers = scene.elements.filterNotTo(ArrayList()) { it.type == SceneElementType.Audio }
        val pw = PopupWindow(context)
        if(width > 0) pw.width = width
        pw.isOutsideTouchable = true
        pw.isTouchable = true
        // Outside-touchable and focusable together let a tap elsewhere close the popup and let it
        // receive touches itself.
        pw.isFocusable = true
        pw.setBackgroundDrawable(context.resources.getDrawable(if(dark) R.drawable.popup_menu_bg_s9 else R.drawable.popup_menu_bg_a2, context.theme))
        pw.contentView = View.inflate(context,
            R.layout.layer_parent_menu_popup,null
        )
        val cv = pw.contentView

        cv.findViewById<RecyclerView>(ViewIds.layerList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Rows run in reverse, so the last element of scene.elements is the first row; asReversed
        // is a view over layers, not a copy. Because selectable is false, every row gets the
        // non-selectable tint.
        val adapter = LayerListAdapter(layers.asReversed(), selectedElement, scene, thumbnailMaker, false, actionListener) { pw.dismiss() }
        cv.findViewById<RecyclerView>(ViewIds.layerList).adapter = adapter
        // Scrolling is posted so it runs after the list is attached and laid out; idx is looked up
        // in the reversed list the adapter holds.
        cv.findViewById<RecyclerView>(ViewIds.layerList).post {
            val idx = adapter.indexOf(selectedElement)
            pw.contentView.findViewById<RecyclerView>(ViewIds.layerList).scrollToPosition(idx)
        }
        // The container gets the A2 highlight only when the selected element has no parent,
        // marking the null choice as the current one.
        cv.findViewById<LinearLayout>(ViewIds.menuContainer).setBackgroundColor(
            if (selectedElement.parent != null) Color.TRANSPARENT else context.resources.getColor(R.color.A2, null)
        )
        cv.findViewById<LinearLayout>(ViewIds.menuContainer).setOnClickListener {
            // A container tap reports null instead of an element id.
            actionListener(null)
            pw.dismiss()
        }
        pw.showAsDropDown(anchor)
    }

    /**
     * Binds one row per entry of layers, in the given order. Row taps and closing go through the
     * two callbacks, so the adapter holds no reference to the popup.
     */
    class LayerListAdapter(
        private val layers: List<SceneElement>,
        private val selectedElement: SceneElement,
        val scene: Scene,
        private val thumbnailMaker: SceneThumbnailMaker,
        private val selectable:Boolean,
        val actionListener: (Long?) -> Unit,
        val dismissAction: () -> Unit
    ) : RecyclerView.Adapter<LayerListAdapter.LayerViewHolder>() {

        class LayerViewHolder(s: View) : RecyclerView.ViewHolder(s) {

        }

        /**
         * Returns -1 when el is not in the list, which is the case when show is given an audio
         * element.
         */
        fun indexOf(el: SceneElement) = layers.indexOf(el)

        /**
         * Weakly keyed, so an entry goes once its element is no longer strongly reachable; every
         * read and write locks the map itself because the maker's callbacks also write to it.
         */
        private val thumbnailCache = WeakHashMap<SceneElement, Bitmap>()

        @SuppressLint("UseCompatLoadingForColorStateLists")
        override fun onBindViewHolder(holder: LayerViewHolder, position: Int) {
            val v = holder.itemView
            val layer = layers[position]
            // The tint is reassigned on every bind because rows are recycled between positions.
            v.backgroundTintList = (if(selectable) v.resources.getColorStateList(R.color.selectable_s9_a11, v.context.theme)
            else v.resources.getColorStateList(R.color.selector_nor_a2_pre_s9_sel_s9_act_s9, v.context.theme))
            v.setOnClickListener {
                actionListener(layer.id)
                dismissAction()
            }

            // isParent marks the row that directParent matches against the selected element's
            // parent.
            val isParent = directParent(layer, selectedElement.parent)
            // A row is disabled when it is the selected element itself or when indirectParent
            // reports it for the selected id.
            val isDisabled = layer.id == selectedElement.id || indirectParent(layer, scene, selectedElement.id)
            v.findViewById<AppCompatTextView>(ViewIds.layerName).apply {
                // Labels that are empty or only whitespace show the unnamed-layer hint in D2
                // instead of W1.
                val isHintText = layer.label.trim().isBlank()
                text = if(isHintText) v.resources.getString(R.string.hint_unnamed_layer ) else layer.label
                setTextColor(v.resources.getColor(if(isHintText) R.color.D2 else R.color.W1, null))
                // The underline flag is both set and cleared, since a recycled view may still
                // carry it from the selected element's row.
                paintFlags = if(layer == selectedElement) (paintFlags or Paint.UNDERLINE_TEXT_FLAG) else (paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv())
                alpha = if(isDisabled) .25f else 1f
            }
            v.findViewById<ImageView>(ViewIds.layerIcon).apply {
                alpha = if(isDisabled)  .25f else 1f
            }
            v.findViewById<ImageView>(ViewIds.parentIndicator).visibility = if(isParent) View.VISIBLE else View.INVISIBLE
            // With isEnabled false the row ignores taps, so its click listener does not fire.
            v.isEnabled = !isDisabled
            v.findViewById<View>(ViewIds.disabledOverlay).visibility = if(isDisabled) View.VISIBLE else View.INVISIBLE
            v.findViewById<View>(ViewIds.childIndicator).visibility = if(isParent) View.VISIBLE else View.INVISIBLE
            v.findViewById<View>(ViewIds.colorBar).setBackgroundColor(layer.tag.colors.primary.toInt())
            v.findViewById<ImageView>(ViewIds.layerIcon).apply {
                // FIT_CENTER is reset first so that a recycled row that showed a fixed icon does
                // not keep CENTER_INSIDE for a thumbnail.
                scaleType = ImageView.ScaleType.FIT_CENTER
                when {
                    // Branches are tried in order, so missing media wins over every type; each
                    // fixed icon uses CENTER_INSIDE.
                    layer.missingMedia -> {
                        setImageResource(R.drawable.ic_none)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    layer.type == SceneElementType.Audio -> {
                        setImageResource(R.drawable.ac_ic_track_music)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    layer.type == SceneElementType.NullObject -> {
                        setImageResource(R.drawable.ic_null_sm)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    layer.type == SceneElementType.Camera -> {
                        setImageResource(R.drawable.ic_camera_outline_sm)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    else -> {
                        // A cached bitmap is shown at once and no new render starts.
                        val cachedBms = synchronized(thumbnailCache) {
                            thumbnailCache[layer]
                        }
                        if(cachedBms != null) {
                            setImageBitmap(cachedBms)
                        }else {
                            // With thumbBounds equal to "element" the element is rendered alone;
                            // any other value renders the whole scene for layer.id.
                            if(AppPreferences.thumbBounds == "element") {
                                // Render the element alone, centred in its own bounds
                                val thumbTime = if(layer.type == SceneElementType.Scene) {if(layer.nestedScene.thumbnailTime >=0) layer.nestedScene.thumbnailTime else null } else null
                                // Freezes the transform at time 0.3 with opacity 1 and unhides the
                                // element. It keeps only effects that have shader groups and no
                                // scripts. endTime is 1000 plus thumbTime, so 250 gives 1250
                                // and null gives 1000.
                                var thumbEl = layer.copy(
                                    startTime = 0,
                                    endTime = 1000+(thumbTime?:0),
                                    transform = layer.transform.valueAtTime(0.3f).copy(opacity = 1f).asKeyable(),
                                    visualEffects = layer.visualEffects.filterValues { val vfx = visualEffectById(it.id); vfx != null && vfx.shaderGroups.isNotEmpty() && vfx.scripts.isEmpty() },
                                    hidden = false
                                )
                                val bounds = thumbEl.boundsAtTime(scene, 0.5f, 15, 30)
                                // The shift moves the bounds centre (cx, cy) to the middle of a
                                // box of the element's own size: width 200, height 100, cx 300, cy
                                // 400 shift by (-200, -350), putting the centre at (100, 50).
                                thumbEl = thumbEl.copy(transform = thumbEl.transform.translatedBy(bounds.width/2f - bounds.cx, bounds.height/2f - bounds.cy))
                                // Bounds are measured again after the shift, and their rounded
                                // size becomes both the size and the preview size of the
                                // one-element scene.
                                val newBounds = thumbEl.boundsAtTime(scene, 0.5f, 15, 30)
                                // The element is scaled by 0.8 before it is placed alone in a
                                // scene with a transparent background.
                                val s = Scene(width = newBounds.width.roundToInt(), height = newBounds.height.roundToInt(), previewWidth = newBounds.width.roundToInt(), previewHeight = newBounds.height.roundToInt(), elements = listOf(thumbEl.copy(transform = thumbEl.transform.scaledBy(0.8f, 0.8f))), background = SolidColor.TRANSPARENT)

                                // thumbTime is the nested scene's thumbnail time when that is 0 or
                                // more; it is null for other nested scenes and for every other
                                // element type.
                                thumbnailMaker.makeThumbnailAsync(s, thumbnailTime = thumbTime) { bm ->
                                    if(layers.getOrNull(holder.adapterPosition) === layer) {
                                        // The bitmap is cached and shown only if the holder is
                                        // still bound to this exact layer; a recycled row or
                                        // NO_POSITION, which getOrNull turns into null, drops it
                                        // uncached.
                                        synchronized(thumbnailCache) {
                                            thumbnailCache[layer] = bm
                                        }
                                        setImageBitmap(bm)
                                    }
                                }
                            }else {
                                // Renders the whole scene for this layer's id, and the result
                                // passes through the same rebinding check and cache as the
                                // element-only path.
                                thumbnailMaker.makeThumbnailAsync(scene, layer.id) { bm ->
                                    if (layers.getOrNull(holder.adapterPosition) === layer) {
                                        synchronized(thumbnailCache) {
                                            thumbnailCache[layer] = bm
                                        }
                                        setImageBitmap(bm)
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        /**
         * viewType carries the layout resource id from getItemViewType, so it is inflated
         * directly.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayerViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(viewType,parent, false)
            return LayerViewHolder(view)
        }


        override fun getItemCount(): Int = layers.size

        /**
         * Every row has the same type, the list item layout's id.
         */
        override fun getItemViewType(position: Int): Int {
            return R.layout.layer_parent_menu_list_item
        }
    }


}
