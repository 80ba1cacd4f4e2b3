/*
 * Assembles a list of menu rows through chained builder calls and then shows them in a PopupWindow
 * dropped below an anchor view. Builder methods append immutable MenuItem values to menuItems, and
 * pending inline entries are grouped into one Inline row whenever another row is added or the
 * popup is shown. showPopup hands the list to MenuItemAdapter, which picks a layout per row type
 * and routes row clicks back to handleItemClick, where actions run and the popup closes. Rows
 * added with option ids report through the single listener from setOnOptionSelectedListener, which
 * is read at click time, so it must be set before a row is clicked. The same popup layout also
 * carries a strip of paste-option buttons configured from an optional set.
 */
package com.prinovo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import app.core.locationOnScreen
import app.net.logDebug
import com.prinovo.account.LicenseBenefit
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.scene.SolidColor
import com.prinovo.app.motion.scene.makeSwatch
import com.prinovo.motioz.R

/**
 * Holds mutable builder state; each showPopup call builds a new PopupWindow over the same
 * menuItems list, so rows added earlier stay in later popups from this builder.
 */
class PopupMenuBuilder(
    val context: Context,
    val isDarkTheme: Boolean = true
) {
    /**
     * Receives the option id of the clicked row; while null, id-based selections do nothing.
     */
    private var onOptionSelected: ((Int) -> Unit)? = null
    private val menuItems = mutableListOf<MenuItem>()
    /**
     * Entries waiting to be grouped into one horizontal Inline row by flushInlineItems.
     */
    private val inlineItems = mutableListOf<MenuItem>()

    /**
     * Explicit popup width in pixels; zero or less keeps the PopupWindow default. handleItemClick
     * sets it on nested dropdown builders to match the dropdown text view.
     */
    var popupWidth: Int = 0
    private var compactMode = false

    /**
     * Passed to MenuItemAdapter as largeLayout, which switches Inline rows and their children to
     * the _lg layouts.
     */
    val isCompactMode: Boolean
        get() = compactMode

    /**
     * Resolves the label from a string resource and wires the row to report optionId through the
     * listener; an iconResId of 0 means no icon.
     */
    fun addLabeledItem(
        labelResId: Int,
        optionId: Int,
        iconResId: Int = 0,
        isSelected: Boolean = false,
        swatch: SolidColor? = null
    ): PopupMenuBuilder {
        flushInlineItems()
        return addActionItem(labelResId, iconResId, isSelected, swatch) { notifyOptionSelected(optionId) }
    }

    /**
     * Variant that runs a custom action instead of reporting an option id. An iconResId of 0 skips
     * the drawable lookup entirely; any other id is loaded with the context theme so theme
     * attributes inside the drawable resolve.
     */
    fun addActionItem(label: Int, iconResId: Int, isSelected: Boolean, swatch: SolidColor?, action: () -> Unit): PopupMenuBuilder {
        flushInlineItems()
        val icon = if (iconResId == 0) null else context.resources.getDrawable(iconResId, context.theme)
        val labelText = context.resources.getString(label)
        return addItem(labelText, icon, isSelected, swatch, action = action)
    }

    /**
     * Same as addLabeledItem but takes an already resolved label and drawable, for labels built at
     * runtime.
     */
    fun addStringItem(
        label: String,
        optionId: Int,
        icon: Drawable? = null,
        isSelected: Boolean = false,
        swatch: SolidColor? = null
    ): PopupMenuBuilder {
        flushInlineItems()
        return addItem(label, icon, isSelected, swatch) {
            notifyOptionSelected(optionId)
        }
    }

    /**
     * isCheckable is stored as hasSubPage, which only controls the sub-page arrow button in the
     * bound row; a non-null subTitle appears as a second text line.
     */
    fun addCheckableItem(
        label: String,
        optionId: Int,
        icon: Drawable? = null,
        isSelected: Boolean = false,
        swatch: SolidColor? = null,
        isCheckable: Boolean,
        subTitle: String?
    ): PopupMenuBuilder {
        flushInlineItems()

        return addItem(label, icon, isSelected, swatch, isCheckable, subTitle) {
            notifyOptionSelected(optionId)
        }
    }

    /**
     * Every other add method ends up here. Flushing first keeps order: inline entries queued
     * before this call become their own row above the new item instead of after it.
     */
    fun addItem(
        label: String,
        icon: Drawable? = null,
        isSelected: Boolean = false,
        swatch: SolidColor? = null,
        isCheckable: Boolean = false,
        subTitle: String? = null,
        action: () -> Unit
    ): PopupMenuBuilder {
        flushInlineItems()

        // New rows always start enabled, unchecked and of type Normal; disableLastItem is the way
        // to turn one off afterwards.
        menuItems.add(
            MenuItem(
                label = label,
                action = action,
                icon = icon,
                checked = false,
                enabled = true,
                type = MenuItemType.Normal,
                addTopDividier = false,

                swatch = swatch,
                selected = isSelected,
                hasSubPage = isCheckable,
                subTitle = subTitle
            )
        )
        return this
    }

    /**
     * MenuItem is immutable, so the last row is replaced by a copy whose enabled is false. It does
     * not flush queued inline entries, so it targets the last row already committed; on an empty
     * list it does nothing. A disabled row is drawn at alpha 0.25 and its clicks are ignored by
     * handleItemClick.
     */
    fun disableLastItem() {
        if (menuItems.isNotEmpty())
            menuItems[menuItems.lastIndex] = menuItems.last().copy(enabled = false)
    }

    /**
     * Wraps every queued inline entry into one Inline row; with addTopDivider set,
     * DividerDecoration draws a line over that row. An empty queue adds no row.
     */
    fun flushInlineItems(addTopDivider: Boolean = false): PopupMenuBuilder {
        if (inlineItems.isNotEmpty()) {
            // toList() takes a copy, needed because the queue is cleared right after; sharing the
            // queue itself would leave the new row with no children.
            menuItems.add(
                MenuItem(
                    type = MenuItemType.Inline,
                    addTopDividier = addTopDivider,
                    children = inlineItems.toList()
                )
            )
            inlineItems.clear()
        }

        return this
    }

    private fun notifyOptionSelected(optionId: Int) {
        onOptionSelected?.invoke(optionId)
    }

    fun setOnOptionSelectedListener(listener: (Int) -> Unit): PopupMenuBuilder {
        onOptionSelected = listener
        return this
    }

    /**
     * Creates a fresh PopupWindow on each call, binds the current rows, optionally sets up the
     * paste buttons and shows it below anchor shifted by xOffset and yOffset pixels. Queued inline
     * entries are flushed first so they appear as the last row.
     */
    fun showPopup(anchor: View, xOffset: Int = 0, yOffset: Int = 0, pasteOptions: Set<PasteOption>? = null, onPasteOptionSelected: ((PasteOption) -> Unit)? = null, onDismiss: (() -> Unit)? = null) {
        flushInlineItems()
        val popupWindow = PopupWindow(context)
        if (popupWidth > 0)
            popupWindow.width = popupWidth
        // Focusable and outside-touchable together let taps outside the window close it.
        popupWindow.isOutsideTouchable = true
        popupWindow.isTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(
            context.resources.getDrawable(
                if (isDarkTheme) R.drawable.popup_menu_bg_s9
                else R.drawable.popup_menu_bg_a2,
                context.theme
            )
        )

        // The layout must contain menuList, buttonClose, buttonDismiss, buttonPasteLayerStyle and
        // each paste button looked up below, since every lookup result is used without a null
        // check.
        popupWindow.contentView = View.inflate(context, R.layout.layer_copy_paste_menu_popup, null)

        popupWindow.contentView.findViewById<RecyclerView>(R.id.menuList).apply {
            layoutManager = LinearLayoutManager(this@PopupMenuBuilder.context, RecyclerView.VERTICAL, false)
            // The sub-page button callback and dismiss both just close this window; row clicks go
            // to handleItemClick together with a callback that closes it too.
            adapter = MenuItemAdapter(
                width = popupWindow.width,
                menuItems = menuItems,
                largeLayout = isCompactMode,
                darkTheme = isDarkTheme,
                anchor = anchor
                ,onItemClick = { view, menuAnchor, item, dismiss ->
                    handleItemClick(view, menuAnchor, item, dismiss)
                }
                ,showSubmenu = {
                    popupWindow.dismiss()
                }
                ,dismiss = {
                    popupWindow.dismiss()
                }
            )
        }

        popupWindow.contentView.findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { popupWindow.dismiss() }
        popupWindow.contentView.findViewById<AppCompatButton>(R.id.buttonDismiss).setOnClickListener { popupWindow.dismiss() }
        popupWindow.contentView.findViewById<AppCompatButton>(R.id.buttonPasteLayerStyle).setOnClickListener {
            // Reports the paste-layer-style action through the same id listener as ordinary rows,
            // using the menu action id.
            notifyOptionSelected(R.id.action_paste_layer_style)
            popupWindow.dismiss()
        }
        // With a null set every paste button keeps its layout defaults. Only the text-style and
        // volume buttons have visibility switched here; the others stay as inflated.
        if (pasteOptions != null) {
            popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonEditText).visibility = if (pasteOptions.contains(PasteOption.TextStyle)) View.VISIBLE else View.GONE
            popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonVolume).visibility = if (pasteOptions.contains(PasteOption.Volume)) View.VISIBLE else View.GONE
            // Each listed option tags its button with the option itself so the loop below can read
            // it back; keys are views, so each button is wired once.
            val allOptions = mutableMapOf<View, String>()
            pasteOptions.forEach {
                when (it) {
                    PasteOption.MoveAndTransform -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonMoveAndTransform).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonMoveAndTransform)] = context.getString(R.string.paste_move_and_transform)
                    }
                    PasteOption.ColorAndFill -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonColorAndFill).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonColorAndFill)] = context.getString(R.string.paste_color_and_fill)
                    }
                    PasteOption.BorderShadow -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonBorderAndShadow).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonBorderAndShadow)] = context.getString(R.string.paste_border_and_shadow)
                    }
                    PasteOption.BlendingOpacity -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonBlendingAndOpacity).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonBlendingAndOpacity)] = context.getString(R.string.paste_blending_and_opacity)
                    }
                    PasteOption.TextStyle -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonEditText).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonEditText)] = context.getString(R.string.paste_text_style)
                    }
                    PasteOption.Volume -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonVolume).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonVolume)] = context.getString(R.string.paste_volume)
                    }
                    PasteOption.Effects -> {
                        popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonEffects).tag = it
                        allOptions[popupWindow.contentView.findViewById<AppCompatImageButton>(R.id.buttonEffects)] = context.getString(R.string.paste_effects)
                    }
                    else -> {}
                }
            }
            // A disabled button keeps whatever activated state it already had; only enabled ones
            // take the option's isActivated. A click passes the tagged option to
            // onPasteOptionSelected and closes the popup.
            allOptions.forEach { (view, _) ->
                (view.tag as? PasteOption)?.let {
                    view.isEnabled = it.isEnabled
                    if (it.isEnabled)
                        view.isActivated = it.isActivated
                    view.setOnClickListener { _ ->
                        onPasteOptionSelected?.invoke(it)
                        popupWindow.dismiss()
                    }
                }
            }
        }

        // The dismiss callback fires on any close path: buttons, row clicks or touches outside.
        onDismiss?.let { popupWindow.setOnDismissListener(it) }
        popupWindow.showAsDropDown(anchor, xOffset, yOffset)
    }

    /**
     * Clicks on disabled rows are swallowed. Normal, Radio and Inline rows run their action and
     * close; an Inline row built by flushInlineItems has a null action, so tapping its background
     * only closes the popup.
     */
    private fun handleItemClick(view: View, anchor: View, item: MenuItem, dismiss: () -> Unit) {
        if (!item.enabled) return

        when (item.type) {
            MenuItemType.Normal, MenuItemType.Radio, MenuItemType.Inline -> {
                item.action?.invoke()
                dismiss()
            }

            // Opens a second builder listing the row's children, each setting the dropdownMenu
            // text to its label after its action runs. The nested builder uses the default dark
            // theme and has no option listener.
            MenuItemType.Dropdown -> {
                val dropdownMenu = PopupMenuBuilder(context)
                item.children.forEach { option ->
                    dropdownMenu.addItem(option.label) {
                        option.action?.invoke()
                        view.findViewById<AppCompatTextView>(R.id.dropdownMenu).text = option.label
                    }
                }
                val (anchorX, anchorY) = anchor.locationOnScreen
                val (viewX, viewY) = view.findViewById<AppCompatTextView>(R.id.dropdownMenu).locationOnScreen
                // showAsDropDown puts the popup's top-left at the anchor's bottom-left plus the
                // offsets, so these line the nested popup up under the dropdown text view.
                // Example: anchor at (100, 500), height 40, text view at (160, 620), height 30
                // give offsets 60 and 620 - 500 - (40 - 30) = 110, so the popup top lands at 500 +
                // 40 + 110 = 650, which is 620 + 30, the text view's bottom edge.
                val horizontalOffset = viewX - anchorX
                val verticalOffset = viewY - anchorY - (anchor.height - view.findViewById<AppCompatTextView>(R.id.dropdownMenu).height)
                // Matching widths makes the nested list as wide as the text view it drops from.
                dropdownMenu.popupWidth = view.findViewById<AppCompatTextView>(R.id.dropdownMenu).width
                dropdownMenu.showPopup(anchor, horizontalOffset, verticalOffset)
            }
        }
    }

    /**
     * Binds the children of one Inline row as a horizontal strip; layoutId is chosen by the outer
     * adapter from largeLayout.
     */
    private class InlineItemAdapter(
        private val items: List<MenuItem>,
        private val layoutId: Int,
        val dismiss: () -> Unit
    ) : RecyclerView.Adapter<InlineItemAdapter.InlineItemViewHolder>() {

        inner class InlineItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: MenuItem) {
                itemView.findViewById<ImageView>(R.id.inlineItemIcon).setImageDrawable(item.icon)
                itemView.findViewById<View>(R.id.inlineItemSelection).visibility = if (item.selected) View.VISIBLE else View.GONE
                // Tapping a child runs its own action, then closes the whole popup through the
                // dismiss callback passed down from MenuItemAdapter.
                itemView.setOnClickListener {
                    item.action?.invoke()
                    dismiss()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InlineItemViewHolder {
            return InlineItemViewHolder(parent.inflateLayout(layoutId))
        }

        override fun onBindViewHolder(holder: InlineItemViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        override fun getItemCount(): Int = items.size
    }

    /**
     * Each type maps to its own row layout in getItemViewType.
     */
    private enum class MenuItemType {
        Normal,
        Inline,
        Dropdown,
        Radio
    }

    /**
     * One row or inline child. Fields are read per type: checked only by Radio rows,
     * selectedOption by Dropdown rows, children by Dropdown and Inline rows, addTopDividier by
     * Inline rows, icon and selected by Normal rows and inline children.
     */
    private data class MenuItem(
        val type: MenuItemType = MenuItemType.Normal,
        val icon: Drawable? = null,
        val addTopDividier: Boolean = false,
        val enabled: Boolean = true,
        val label: String = "",
        val checked: Boolean = false,
        val action: (() -> Unit)? = null,
        val selectedOption: Int = 0,
        val children: List<MenuItem> = emptyList(),
        val requiredBenefits: Set<LicenseBenefit> = emptySet(),

        val swatch: SolidColor? = null,
        val selected: Boolean = false,
        val hasSubPage: Boolean = false,
        val subTitle: String? = null,
    )

    private class MenuItemAdapter(
        width: Int,
        private val menuItems: List<MenuItem>,
        private val largeLayout: Boolean,
        private val darkTheme: Boolean,
        val anchor: View,
        val onItemClick: (View, View, MenuItem, () -> Unit) -> Unit,
        val showSubmenu: () -> Unit,
        val dismiss: () -> Unit
    ) : RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder>() {

        class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * viewType is a layout resource id from getItemViewType, so it is inflated directly;
         * RecyclerView then recycles rows only between items of the same layout, which keeps the
         * ids looked up in onBindViewHolder present.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
            return MenuItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(viewType, parent, false)
            )
        }

        override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
            val menuItem = menuItems[position]
            holder.itemView.apply {
                when (menuItem.type) {
                    MenuItemType.Normal -> {
                        findViewById<AppCompatImageView>(R.id.subPageButton).visibility = if (menuItem.hasSubPage) View.VISIBLE else View.GONE
                        findViewById<AppCompatImageView>(R.id.subPageButton).setOnClickListener {
                            showSubmenu.invoke()
                        }
                        // Both branches set colour and tint so a recycled row never keeps the
                        // other state. A selected row gets a solid theme colour with its tint
                        // cleared so the tint cannot recolour it; otherwise the background is
                        // transparent and the colour state list tints it by view state.
                        if (menuItem.selected) {
                            val color = if (darkTheme) R.color.A11 else R.color.S9
                            backgroundTintList = null
                            setBackgroundColor(this.resources.getColor(color, context.theme))
                        } else {
                            val tintColor = if (darkTheme)
                                R.color.selectable_s9_a11
                            else
                                R.color.selector_nor_a2_pre_s9_sel_s9_act_s9

                            backgroundTintList = resources.getColorStateList(tintColor, context.theme)
                            setBackgroundColor(Color.TRANSPARENT)
                        }

                        findViewById<AppCompatTextView>(R.id.itemLabel).text = menuItem.label
                        findViewById<AppCompatTextView>(R.id.itemLabel).alpha = if (!menuItem.enabled) 0.25f else 1f
                        findViewById<AppCompatTextView>(R.id.itemSubTitle).visibility = if (menuItem.subTitle != null) View.VISIBLE else View.GONE
                        findViewById<AppCompatTextView>(R.id.itemSubTitle).text = menuItem.subTitle ?: ""
                        findViewById<AppCompatTextView>(R.id.itemSubTitle).alpha = if (!menuItem.enabled) 0.25f else 1f
                        findViewById<AppCompatImageView>(R.id.subPageButton).isEnabled = menuItem.enabled
                        findViewById<AppCompatImageView>(R.id.subPageButton).alpha = if (!menuItem.enabled) 0.25f else 1f
                        logDebug(this@MenuItemAdapter) { "bind menu item: $menuItem" }
                        // An icon wins over a swatch; a swatch is drawn as a 60 by 60 bitmap with
                        // rounded corners and a border, and with neither the icon view is hidden.
                        if (menuItem.icon == null) {
                            if (menuItem.swatch != null) {
                                findViewById<ImageView>(R.id.itemIcon).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.itemIcon).setImageBitmap(
                                    menuItem.swatch.makeSwatch(
                                        60,
                                        60,
                                        cornerRadius = 8f,
                                        borderWidth = 2f
                                    )
                                )
                            }
                            else
                                findViewById<ImageView>(R.id.itemIcon).visibility = View.GONE
                        } else {
                            findViewById<ImageView>(R.id.itemIcon).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.itemIcon).setImageDrawable(menuItem.icon)
                        }
                        // shown when every required benefit is already held
                        findViewById<AppCompatImageView>(R.id.licensedBadge).visibility =
                            if (
                                menuItem.requiredBenefits.isNotEmpty()
                                        && menuItem.requiredBenefits.all {
                                    LicenseManager.instance.licenseBenefits.contains(it)
                                }
                            ) View.VISIBLE else View.GONE
                        // shown when at least one required benefit is missing
                        findViewById<AppCompatImageView>(R.id.lockedBadge).visibility =
                            if (
                                menuItem.requiredBenefits.isNotEmpty()
                                        && menuItem.requiredBenefits.any {
                                    // For a non-empty set exactly one badge shows, since all held
                                    // and any missing exclude each other; an empty set hides both.
                                    !LicenseManager.instance.licenseBenefits.contains(it)
                                }
                            ) View.VISIBLE else View.GONE
                    }
                    MenuItemType.Inline -> {
                        // Children use the large or normal inline layout to match the row layout
                        // picked in getItemViewType.
                        val layoutId = if (largeLayout)
                            R.layout.alight_popup_menu_list_item_inline_item_lg
                        else
                            R.layout.alight_popup_menu_list_item_inline_item

                        // A new layout manager and adapter are set on every bind, so a recycled
                        // row never shows the children of the row it last held.
                        findViewById<RecyclerView>(R.id.inlineItemList).apply {
                            layoutManager = LinearLayoutManager(holder.itemView.context, RecyclerView.HORIZONTAL, false)
                            adapter = InlineItemAdapter(menuItem.children, layoutId) {
                                dismiss()
                            }
                        }

                        // indexOfFirst gives the first selected child's index, or -1 when none is
                        // selected; the strip scrolls so the current choice is in view.
                        val scrollPosition = menuItem.children.indexOfFirst { it.selected }
                        findViewById<RecyclerView>(R.id.inlineItemList).scrollToPosition(scrollPosition)

                        // clear item decoration
                        if (findViewById<RecyclerView>(R.id.inlineItemList).itemDecorationCount > 0) {
                            val itemCount: Int = findViewById<RecyclerView>(R.id.inlineItemList).itemDecorationCount
                            if (itemCount > 0) {
                                for (i in 0 until itemCount) findViewById<RecyclerView>(R.id.inlineItemList).removeItemDecorationAt(
                                    i
                                )
                            }
                        }
                        // Decorations are removed just before, so a recycled row does not keep a
                        // divider from the row it last showed; the divider is added back only for
                        // groups flushed with addTopDivider set.
                        if (menuItem.addTopDividier) findViewById<RecyclerView>(R.id.inlineItemList).addItemDecoration(
                            DividerDecoration(context)
                        )
                    }
                    MenuItemType.Dropdown -> {
                        findViewById<AppCompatTextView>(R.id.dropdownLabel).text = menuItem.label
                        // selectedOption must be a valid index into children, or this lookup
                        // throws.
                        findViewById<AppCompatTextView>(R.id.dropdownMenu).text = menuItem.children[menuItem.selectedOption].label
                    }
                    MenuItemType.Radio -> {
                        findViewById<AppCompatTextView>(R.id.radioLabel).text = menuItem.label
                        // The activated state of the check image shows whether the radio row is
                        // checked.
                        findViewById<ImageView>(R.id.radioCheck).isActivated = menuItem.checked
                    }
                }

                // The whole row reports clicks; disabled rows are filtered in handleItemClick, not
                // here.
                setOnClickListener {
                    onItemClick(this, anchor, menuItem) { dismiss() }
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            val menuItem = menuItems[position]
            return when (menuItem.type) {
                MenuItemType.Normal ->
                    R.layout.alight_popup_menu_list_item
                MenuItemType.Inline ->
                    if (largeLayout) R.layout.alight_popup_menu_list_item_inline_lg
                        else R.layout.alight_popup_menu_list_item_inline
                MenuItemType.Dropdown ->
                    R.layout.alight_popup_menu_list_item_dropdown
                MenuItemType.Radio ->
                    R.layout.alight_popup_menu_list_item_checkbox
            }
        }

        override fun getItemCount(): Int = menuItems.size
    }

    /**
     * Draws a divider line across the top of an Inline strip.
     */
    private class DividerDecoration(private val context: Context) : RecyclerView.ItemDecoration() {

        /**
         * Loaded once per decoration; when it resolves to null nothing is drawn.
         */
        private val divider: Drawable? = ContextCompat.getDrawable(context, R.drawable.gray_line_1dp)

        /**
         * The line spans the full RecyclerView width from the first attached child's top down by
         * the am_1dp dimension, so it expects at least one attached child; drawing in onDraw puts
         * it beneath the children.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val top = parent.getChildAt(0).top
            val dividerHeight = parent.resources.getDimensionPixelOffset(R.dimen.am_1dp)
            val bottom = top + dividerHeight
            val left = 0
            val right = parent.width
            divider?.setBounds(left, top, right, bottom)
            divider?.draw(canvas)
            super.onDraw(canvas, parent, state)
        }
    }
}
