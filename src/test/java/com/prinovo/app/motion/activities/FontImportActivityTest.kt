/*
 * Tests font import from the device's font files. One real TrueType file and one text file with a
 * .ttf name are registered in the fake media store. Both are selected and Done is tapped, and the
 * test waits until the import ends. It then checks the font directory, the refusal dialog, and the
 * font picker built from the shared font lookup.
 */
package com.prinovo.app.motion.activities

import host.waitUntil
import android.Manifest
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.ProjectFiles
import app.fontlookup.fontLookup
import app.motion.ui.FontListAdapter as FontPickerAdapter
import com.prinovo.motioz.R
import host.MediaStoreFake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontImportActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Lays the list out at a 1080 x 1920 phone size so its view holders exist and can be clicked.
     */
    private fun RecyclerView.laidOut() = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun aFontIsImportedUnderItsNameAndARenamedFileIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The real font is copied from the host's DejaVu install, so the test needs that file on
        // the machine that runs it.
        val font = File(app.cacheDir, "dv.ttf").apply { writeBytes(File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").readBytes()) }
        // Plain text behind a .ttf name, which the import has to detect as not a font.
        val fake = File(app.cacheDir, "notes.ttf").apply { writeText("not a font at all") }
        MediaStoreFake.install()
        // Rows 1 and 2 of the external Files collection carry the font MIME type and point at the
        // two cache files.
        MediaStoreFake.addRow(MediaStore.Files.getContentUri("external"), 1, "font/ttf", "dv.ttf", font.path)
        MediaStoreFake.addRow(MediaStore.Files.getContentUri("external"), 2, "font/ttf", "notes.ttf", fake.path)

        val activity = Robolectric.buildActivity(FontImportActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_listfonts)!!
        // The list fills asynchronously, and both files must be present before any row is clicked.
        waitUntil("fonts listed") { list.adapter?.itemCount == 2 }
        list.laidOut()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<Button>(R.id.buttonDone)!!.performClick()
        // Either outcome ends the wait: the activity finishing, or two dialogs having been shown.
        waitUntil("import finished") { activity.isFinishing || ShadowDialog.getShownDialogs().size == 2 }

        val fontDir = ProjectFiles.getFontDirectory(app)
        // The stored file is named after the font's own name, "DejaVu Sans", and not after the
        // "dv.ttf" it came from.
        assertEquals(listOf("DejaVu Sans.ttf"), fontDir.list()!!.toList())
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The refused file is named in the message without its extension.
        assertTrue(message, message.endsWith("\n\nnotes"))

        val picker = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // The picker reads fontLookup, so the imported font showing as row 0 proves the lookup
            // was updated by the import.
            adapter = FontPickerAdapter(fontLookup.values.toList(), 0, null) {}
        }
        FrameLayout(activity).addView(picker)
        picker.laidOut()
        assertEquals("DejaVu Sans", picker.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.fontNameText)!!.text.toString())
    }
}
