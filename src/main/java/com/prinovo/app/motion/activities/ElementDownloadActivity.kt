/*
 * Shows the element library's recommendations as a plain list and imports the tapped one as a
 * project. ElementLibraryLoader fills the adapter through libraryHandler from onCreate until
 * onDestroy. When the import ends, the activity finishes with RESULT_OK only if no file failed to
 * import, and RESULT_CANCELED otherwise.
 */
package com.prinovo.app.motion.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.inflateLayout
import app.onboarding.ElementLibrary
import app.onboarding.ElementLibraryLoader
import app.project.share.ProjectShareActions

/**
 * The element download screen, started from the elements tab for a result: lists the elements of
 * the element library and imports the one tapped as the tab does, then returns RESULT_OK.
 */
class ElementDownloadActivity : AppCompatActivity() {
    private val adapter = ElementAdapter()
    /**
     * Kept in a field so that subscribe and unsubscribe get the same lambda instance.
     */
    private val libraryHandler: (ElementLibrary) -> Unit = { adapter.elements = it.recommendations }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@ElementDownloadActivity)
            // The qualified name is needed because a bare adapter inside apply means the
            // RecyclerView's own property.
            adapter = this@ElementDownloadActivity.adapter
        })
        ElementLibraryLoader.subscribe(libraryHandler)
    }

    override fun onDestroy() {
        // Unsubscribes before super.onDestroy so that later library updates no longer reach this
        // adapter.
        ElementLibraryLoader.unsubscribe(libraryHandler)
        super.onDestroy()
    }

    private fun download(element: ElementLibrary.Recommendation) {
        // The callback runs whatever the outcome, so a tap always ends the screen.
        ProjectShareActions.importProject(this, Uri.parse(element.download)) { result ->
            setResult(if (result.importFailCount == 0) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            finish()
        }
    }

    private inner class ElementAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each assignment redraws the whole list.
         */
        var elements = listOf<ElementLibrary.Recommendation>()
            set(value) { field = value; notifyDataSetChanged() }

        /**
         * The platform simple_list_item_1 row has a TextView at its root, which is what
         * onBindViewHolder casts itemView to.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(parent.inflateLayout(android.R.layout.simple_list_item_1)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val element = elements[position]
            (holder.itemView as TextView).text = element.title
            // The listener is set again on every bind, so a recycled row downloads the element it
            // now shows.
            holder.itemView.setOnClickListener { download(element) }
        }

        override fun getItemCount() = elements.size
    }
}
