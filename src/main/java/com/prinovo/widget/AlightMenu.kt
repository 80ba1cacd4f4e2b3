/*
 * Builds a popup menu from a MenuBuilder DSL and shows it in a ListPopupWindow, using list rows
 * for normal, radio, dropdown and inline items. The constructor runs the builder into the shared
 * items list, and MenuAdapter renders that same list. Clicks go through onItemClicked, which
 * either runs the item's callbacks and then handleDismiss, or opens a nested AlightMenu for a
 * dropdown. handleDismiss either closes the popup or, when rebuilding is on, reruns the builder
 * into the same list and swaps in a fresh adapter. A dropdown's selection callback writes the
 * chosen index back into items, so later rebinds show the new option.
 */
package com.prinovo.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import app.core.locationOnScreen
import app.layers.MenuBuilder
import app.layers.MenuItemBuilder
import app.net.logDebug
import com.prinovo.account.LicenseManager
import com.prinovo.app.motion.scene.makeSwatch
import com.prinovo.motioz.R
import com.prinovo.widget.AlightMenuItem.ItemType
import com.prinovo.widget.AlightMenuItem.ItemType.Dropdown
import com.prinovo.widget.AlightMenuItem.ItemType.Inline
import com.prinovo.widget.AlightMenuItem.ItemType.Normal
import com.prinovo.widget.AlightMenuItem.ItemType.Radio

/**
 * Each instance owns one items list; showPopupFrom can be called repeatedly and each call opens a
 * separate ListPopupWindow over the same list.
 */
class AlightMenu(val context: Context, builder: MenuBuilder.() -> Unit) {

    private val items = mutableListOf<AlightMenuItem>()
    /**
     * When true, any handled click closes the popup; when false, the popup stays open and may
     * rebuild itself.
     */
    private var autoDismiss = true
    private var onItemSelected: ((Int)->Unit)? = null
    private var onValueChanged: ((Int)->Unit)? = null
    /**
     * Holds the builder only after setRebuildEnabled(true); null means a non-dismissing click
     * leaves the content unchanged.
     */
    private var rebuildAction: (MenuBuilder.()->Unit)? = null
    /**
     * A value of 0 or less leaves the popup at ListPopupWindow's own width.
     */
    private var width = 0
    private var darkTheme: Boolean = true
    private var largeLayout = false

    init {
        // The builder runs during construction, so items and the settings are filled before any
        // popup is shown.
        refreshFromBuilder(builder)
    }


    fun showPopupFrom(
        anchor: View, horizontalOffset: Int = 0, verticalOffset: Int = 0,
        gravity: Int? = null,
        animated: Boolean = true
    ) {
        val q = ListPopupWindow(context)
        if (gravity!=null) q.setDropDownGravity(gravity)
        val showAction = {
            if (!animated) {
                // An animation style of 0 turns off the window's show and hide animation.
                q.animationStyle = 0
            }

            q.setBackgroundDrawable(
                context.resources.getDrawable(
                    if (darkTheme) R.drawable.popup_menu_bg_s9 else R.drawable.popup_menu_bg_a2,
                    context.theme
                )
            )

            q.setAdapter(MenuAdapter(items, largeLayout, darkTheme, width) { handleDismiss(q) })

            q.anchorView = anchor
            q.setOnItemClickListener { _, itemView, position, _ ->
                val item = items[position]

                // Disabled items are filtered out inside onItemClicked, so they neither run
                // callbacks nor dismiss the popup.
                onItemClicked(itemView, anchor, position, item) {
                    handleDismiss(q)
                }
            }
            q.horizontalOffset = horizontalOffset
            q.verticalOffset = verticalOffset
            q.isModal = true
            if (width > 0) {
                // Only a positive width is applied.
                q.width = width
            }
            q.show()

            q.listView?.clipToOutline = true
            q.listView?.clipChildren = true
            (q.listView?.parent as? View)?.clipToOutline = true
            (q.listView?.parent as? ViewGroup)?.clipChildren = true
        }

        // The clipping below goes after show() because the popup's list view only exists once the
        // window is shown. It clips the list and its parent to the background outline.
        showAction()
    }

    /**
     * Has three outcomes: close the popup, rebuild its contents in place, or do nothing when
     * auto-dismiss is off and no rebuild builder is stored.
     */
    private fun handleDismiss(q: ListPopupWindow) {
        val rebuild = rebuildAction

        if (autoDismiss) {
            q.dismiss()
        } else if (rebuild != null) {
            // refresh menu content
            val oldCount = items.size
            // Rebuilding clears and refills the same list, and the builder may again change
            // autoDismiss, width or the listeners.
            refreshFromBuilder(rebuild)
            // A new adapter is set so the list re-renders from the refreshed items.
            q.setAdapter(
                MenuAdapter(
                    items,
                    largeLayout,
                    darkTheme,
                    width
                ) { handleDismiss(q) })

            // check for major changes
            if (oldCount!=items.size) {
                // A change in row count closes the popup instead of resizing it. For example, if 5
                // rows become 6 after the rebuild, the popup is dismissed.
                q.dismiss()
            }
        }
    }

    private fun onItemClicked(
        itemView: View,
        anchor: View,
        position: Int,
        item: AlightMenuItem,
        dismiss: () -> Unit
    ) {
        // A disabled item ignores the click completely.
        if (!item.enabled) return

        when (item.type) {
            Normal, Radio, Inline -> {
                // The order is: the item's own action first, then onValueChanged for a nonzero
                // actionId, then the selection listener with the row position, and finally
                // dismissal.
                item.action?.invoke()

                if (item.actionId != 0) {
                    onValueChanged?.invoke(item.actionId)
                }
                onItemSelected?.invoke(position)

                dismiss()
            }
            Dropdown -> {
                // The child menu takes the width of the row's dropdown text, so the list lines up
                // with it.
                val menu = AlightMenu(context) {
                    setWidth(itemView.findViewById<AppCompatTextView>(R.id.dropdownMenu).width)
                    setSelectionListener {
                        itemView.findViewById<AppCompatTextView>(R.id.dropdownMenu).text =
                            item.children[it].label
                        item.onChildSelected?.invoke(it)
                        // The change is written back into the parent list because the adapter
                        // rebuilds the row from items on later binds.
                        items[position] = items[position].copy(selectedOption = it)
                    }
                }
                // The children are appended as copies, and only the one at selectedOption is
                // marked selected.
                menu.items += item.children.mapIndexed { index, it -> it.copy(selected = (index == item.selectedOption)) }

                val (x,y) = anchor.locationOnScreen
                val (rx,ry) = itemView.findViewById<AppCompatTextView>(R.id.dropdownMenu).locationOnScreen

                // Both popups share the parent anchor, so the offsets are measured from the
                // anchor. With the default below-anchor placement, an anchor at y=100 with height
                // 40 and a dropdown text at y=300 with height 30 gives an offset of 200-10=190.
                // That puts the child's top at 140+190=330, the bottom of the dropdown text.
                menu.showPopupFrom(
                    anchor,
                    rx-x,
                    ry-y - (anchor.height-itemView.findViewById<AppCompatTextView>(R.id.dropdownMenu).height)
                )
            }
        }
    }

    private fun refreshFromBuilder(builder: MenuBuilder.() -> Unit) {
        logDebug(this) { "refreshFromBulder" }

        // Items are cleared first, so each run of the builder replaces the whole menu rather than
        // appending to it.
        items.clear()

        object : MenuBuilder {
            // A divider request is kept until the next added item uses it. If no item follows, the
            // request is dropped when this builder object goes away.
            var pendingTopDivider = false
            override fun addItem(labelRes: Int, itemBuilder: MenuItemBuilder.() -> Unit) {
                // The label from the string resource replaces whatever label the factory produced.
                items += MenuItemFactory.create(context, itemBuilder).copy(
                    label = context.getString(labelRes)
                ).markFirstItem()
            }

            override fun setSelectionListener(listener: (Int) -> Unit) {
                onItemSelected = listener
            }

            override fun addTopDivider() {
                pendingTopDivider = true
            }

            override fun setWidth(width: Int) {
                this@AlightMenu.width = width
            }

            override fun addSubmenu(itemBuilder: MenuItemBuilder.() -> Unit) {
                items += MenuItemFactory.create(context, itemBuilder).markFirstItem()
            }

            override fun setRebuildEnabled(enabled: Boolean) {
                // Stores the builder given to this call. During a rebuild that is rebuildAction
                // itself, so rebuilding keeps working across refreshes.
                rebuildAction = if (enabled) builder else null
            }

            override fun setAutoDismiss(enabled: Boolean) {
                autoDismiss = enabled
            }

            override fun addInline(
                enabled: Boolean,
                showBackground: Boolean,
                centered: Boolean,
                builder: MenuBuilder.() -> Unit
            ) {
                if (enabled) {
                    // Inline items always show a top divider, so markFirstItem here only clears a
                    // pending divider request.
                    items += AlightMenuItem(
                        type = Inline,
                        addTopDividier = true,
                        separateBackground = showBackground,
                        centered = centered,
                        children = AlightMenu(context, builder).items
                    ).markFirstItem()
                } else {
                    throw NotImplementedError()
                }
            }

            fun AlightMenuItem.markFirstItem(): AlightMenuItem {
                // The pending flag is used up by exactly one item.
                return if (pendingTopDivider) {
                    pendingTopDivider = false
                    copy(addTopDividier = true)
                } else {
                    this
                }
            }
        }.builder()
    }

    /**
     * Shows an inline item's children in a horizontal RecyclerView inside a single popup row.
     */
    internal class GroupAdapter(
        val groupItem: AlightMenuItem,
        private val large: Boolean,
        val availableWidth: Int,
        val dismiss: () -> Unit
    ) : RecyclerView.Adapter<GroupAdapter.GroupItemHolder>() {

        val items = groupItem.children
        private val itemLayout =
            if (large) R.layout.alight_popup_menu_list_item_inline_item_lg else R.layout.alight_popup_menu_list_item_inline_item

        override fun onBindViewHolder(holder: GroupItemHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupItemHolder {
            return GroupItemHolder(parent.inflateLayout(itemLayout))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class GroupItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bind(item: AlightMenuItem) {
                if (groupItem.centered) {
                    itemView.updateLayoutParams {
                        // Centered groups split the width evenly using integer division. For
                        // example, 302 px over 4 items gives 75 px each, and the 2 px left over is
                        // not used.
                        width = availableWidth / items.size
                    }
                }
                itemView.findViewById<ImageView>(R.id.inlineItemIcon).setImageDrawable(item.icon)
                // Disabled children are drawn at a quarter of full opacity.
                itemView.findViewById<ImageView>(R.id.inlineItemIcon).alpha = if (item.enabled) 1.0f else 0.25f
                itemView.findViewById<View>(R.id.inlineItemSelection).visibility = if (item.selected) View.VISIBLE else View.GONE
                itemView.setOnClickListener(MenuItemClickListener(item, this@GroupAdapter))
            }
        }

        /**
         * Calls the dismiss callback, which MenuAdapter connects to handleDismiss of the open
         * popup.
         */
        fun onItemClicked() = dismiss()
    }

    /**
     * Holds the same list the menu mutates, so positions here match the positions in
     * onItemClicked.
     */
    private class MenuAdapter(
        private val menuItems: List<AlightMenuItem>,
        private val largeLayout: Boolean,
        private val darkTheme: Boolean,
        private val width: Int,
        val dismiss: () -> Unit
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return menuItems.size
        }

        override fun getItem(position: Int): Any {
            return menuItems[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getViewTypeCount(): Int {
            // One view type per ItemType lets ListView hand back only a convertView inflated for
            // the same type, so the layout chosen below is needed only when inflating a new view.
            return ItemType.values().size
        }

        override fun getItemViewType(position: Int): Int {
            return menuItems[position].type.ordinal
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = menuItems[position]

            val layout = when (item.type) {
                Normal -> R.layout.alight_popup_menu_list_item
                Inline -> if (largeLayout) R.layout.alight_popup_menu_list_item_inline_lg else R.layout.alight_popup_menu_list_item_inline
                Dropdown -> R.layout.alight_popup_menu_list_item_dropdown
                Radio -> R.layout.alight_popup_menu_list_item_checkbox
            }
            val view =
                convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)

            // The safe calls are needed because not every row layout contains a divider or a
            // selection bar. INVISIBLE keeps the space they take in the layout.
            view.findViewById<View>(R.id.divider)?.visibility =
                if (item.addTopDividier) View.VISIBLE else View.INVISIBLE
            view.findViewById<View>(R.id.selectionBar)?.visibility =
                if (item.selectionBar) View.VISIBLE else View.INVISIBLE

            when (item.type) {
                Normal -> {
                    // Both branches set the tint and the background color, because a recycled view
                    // keeps whatever the previous row set.
                    if (item.selected && !item.selectionBar) {
                        view.backgroundTintList = null
                        view.setBackgroundColor(
                            view.resources.getColor(
                                if (darkTheme) R.color.A11 else R.color.S9,
                                view.context.theme
                            )
                        )
                    } else {
                        view.backgroundTintList =
                            view.resources.getColorStateList(
                                if (darkTheme) R.color.selectable_s9_a11 else R.color.selector_nor_a2_pre_s9_sel_s9_act_s9,
                                view.context.theme
                            )
                        view.setBackgroundColor(0)
                    }

                    view.findViewById<AppCompatTextView>(R.id.itemLabel).text = item.label
                    view.findViewById<AppCompatTextView>(R.id.itemLabel).setTextColor(
                        view.resources.getColor(
                            if (item.selectionBar) R.color.Y1 else R.color.W1,
                            view.context.theme
                        )
                    )
                    view.findViewById<AppCompatTextView>(R.id.itemLabel).alpha =
                        if (item.enabled) 1.0f else 0.25f
                    if (item.icon != null) {
                        view.findViewById<ImageView>(R.id.itemIcon).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.itemIcon).setImageDrawable(item.icon)
                        view.findViewById<ImageView>(R.id.itemIcon).alpha =
                            if (item.enabled) 1.0f else 0.25f
                    } else if (item.swatch != null) {
                        view.findViewById<ImageView>(R.id.itemIcon).visibility = View.VISIBLE
                        view.findViewById<ImageView>(R.id.itemIcon).setImageBitmap(
                            item.swatch.makeSwatch(
                                60,
                                borderWidth = 0f,
                                cornerRadius = 8f,
                                gridColor = 0
                            )
                        )
                        view.findViewById<ImageView>(R.id.itemIcon).alpha =
                            if (item.enabled) 1.0f else 0.25f
                    } else {
                        view.findViewById<ImageView>(R.id.itemIcon).visibility = View.GONE
                    }




                    // The two badges never show together: licensed appears when every required
                    // benefit is held, locked appears when any is missing, and both stay hidden
                    // when nothing is required.
                    view.findViewById<AppCompatImageView>(R.id.licensedBadge).visibility = if (item.requiredBenefits.isNotEmpty() && item.requiredBenefits.all { LicenseManager.instance.licenseBenefits.contains(it) }) View.VISIBLE else View.GONE
                    view.findViewById<AppCompatImageView>(R.id.lockedBadge).visibility = if (item.requiredBenefits.isNotEmpty() && item.requiredBenefits.any { !LicenseManager.instance.licenseBenefits.contains(it) }) View.VISIBLE else View.GONE
                }
                Inline -> {
                    if (item.separateBackground) {
                        view.setBackgroundColor(
                            view.resources.getColor(
                                R.color.P8,
                                view.context.theme
                            )
                        )
                    } else
                        view.setBackgroundColor(0)
                    val recyclerView = view.findViewById<RecyclerView>(R.id.inlineItemList)
                    // Each bind installs a new layout manager and a new GroupAdapter, so a
                    // recycled row does not keep the previous item's children.
                    recyclerView.layoutManager =
                        LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
                    recyclerView.adapter =
                        GroupAdapter(
                            item,
                            large = largeLayout,
                            availableWidth = width - recyclerView.paddingStart - recyclerView.paddingEnd
                        ) {
                            dismiss()
                        }
                    val selectedIndex = item.children.indexOfFirst { it.selected }
                    recyclerView.scrollToPosition(selectedIndex)
                    if (recyclerView.itemDecorationCount>0) {
                        repeat(recyclerView.itemDecorationCount) {
                            recyclerView.removeItemDecorationAt(it)
                        }
                    }
                }
                Dropdown -> {
                    view.findViewById<AppCompatTextView>(R.id.dropdownLabel).text = item.label
                    // coerceIn keeps an out-of-range selectedOption on the first or last child. It
                    // needs at least one child, because coercing into an empty range throws.
                    view.findViewById<AppCompatTextView>(R.id.dropdownMenu).text =
                        item.children[item.selectedOption.coerceIn(item.children.indices)].label
                }
                Radio -> {
                    view.findViewById<AppCompatTextView>(R.id.radioLabel).text = item.label
                    // The activated state is what the check image uses to show the checked look.
                    view.findViewById<ImageView>(R.id.radioCheck).isActivated = item.checked
                }
            }

            return view
        }

    }
}
