/*
 * Lets the user pick TTF and OTF files found through the media store and copies the chosen ones
 * into the project font directory. onCreate wires the buttons and calls updateViews, which shows
 * either the permission prompt or the list and starts loadFonts while no list is cached. loadFonts
 * scans in a BackgroundTask, and its then block stores the list and calls updateViews again to
 * attach the adapter. The importing flag, shared by the scan and the button handlers, blocks
 * Cancel, Back and a second scan while a scan runs. Done copies each selected file, checks that it
 * loads as a typeface, calls populateFontLookup and finishes with RESULT_OK.
 */
package com.prinovo.app.motion.activities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prinovo.motioz.R.id as ViewIds
import app.core.BackgroundTask
import app.core.ProjectFiles
import app.font.FontNameReader
import app.fontlookup.populateFontLookup
import app.net.hasReadStoragePermission
import com.prinovo.motioz.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

class FontImportActivity : AppCompatActivity() {
    /**
     * True only while the loadFonts scan runs; the Done handler never sets it and relies on its
     * non-cancelable dialog instead.
     */
    private var importing = false
    /**
     * Null until a scan completes; once non-null, even as an empty list, loadFonts returns early,
     * so one activity instance scans at most once.
     */
    private var fonts: List<InstallableFont>? = null
    /**
     * The selection shared with FontListAdapter; it keeps insertion order, and the import copies
     * fonts in that order.
     */
    private val selectedFonts = LinkedHashSet<InstallableFont>()

    private fun updateViews() {
        if (hasReadStoragePermission(this)) {
            findViewById<Button>(ViewIds.button_grant_permission).visibility =
                View.INVISIBLE
            findViewById<TextView>(ViewIds.tv_grantpermissionstext).visibility =
                View.INVISIBLE
            findViewById<RecyclerView>(ViewIds.rv_listfonts).visibility =
                View.VISIBLE
        } else {
            findViewById<Button>(ViewIds.button_grant_permission).visibility =
                View.VISIBLE
            findViewById<TextView>(ViewIds.tv_grantpermissionstext).visibility =
                View.VISIBLE
            findViewById<RecyclerView>(ViewIds.rv_listfonts).visibility =
                View.INVISIBLE
        }

        // This block decides the list's visibility after the permission block: with no list yet,
        // it hides the list and calls loadFonts, which returns at once if permission is missing.
        val fonts = this.fonts
        if (fonts == null) {
            findViewById<RecyclerView>(ViewIds.rv_listfonts).visibility =
                View.INVISIBLE
            loadFonts()
        } else {
            findViewById<RecyclerView>(ViewIds.rv_listfonts).visibility =
                View.VISIBLE
            // A new adapter is built on every call; the lambda passed to it re-runs
            // updateButtonEnableState.
            findViewById<RecyclerView>(ViewIds.rv_listfonts).adapter =
                FontListAdapter(fonts, selectedFonts) {
                    updateButtonEnableState()
                }
        }

        updateButtonEnableState()
    }

    private fun loadFonts() {
        // Guards against a second scan while one runs, a scan without storage permission, and a
        // rescan once a list exists.
        if (importing || !hasReadStoragePermission(this) || fonts != null ) {
            return
        }

        importing = true
        findViewById<ProgressBar>(ViewIds.importprogress).visibility = View.VISIBLE
        updateButtonEnableState()
        BackgroundTask {
            val fonts = mutableListOf<InstallableFont>()
            // Matches rows whose display name or path ends in .ttf or .otf, sorted by display
            // name; SQLite LIKE ignores ASCII case, so .TTF also matches.
            val cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.DATA
                ),
                MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE '%.ttf' OR " + MediaStore.Files.FileColumns.DATA + " LIKE '%.ttf' or " +
                        MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE '%.otf' OR " + MediaStore.Files.FileColumns.DATA + " LIKE '%.otf'",
                null,
                MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC"
            )
            // query may return null, which yields an empty list; use closes the cursor even if
            // reading a row throws.
            cursor?.use {
                if (cursor.moveToFirst()) {
                    do {
                        // Column indexes follow the projection order: id, MIME type, display name,
                        // data path.
                        val id = cursor.getLong(0)
                        val mediaType = cursor.getString(1)
                        val filename = cursor.getString(2)
                        val filepath = cursor.getString(3)
                        // The font file is opened for every matched row, so scan time grows with
                        // the number of font files.
                        val fontName = FontNameReader.readFontName(File(filepath))
                        fonts.add(
                            InstallableFont(
                                id,
                                filepath,
                                filename,
                                mediaType,
                                fontName
                            )
                        )
                    } while (cursor.moveToNext())
                }
            }
            fonts
        }.then {
            findViewById<ProgressBar>(ViewIds.importprogress).visibility = View.INVISIBLE
            // importing is cleared before updateViews so the buttons re-enable, and the non-null
            // list makes updateViews attach the adapter instead of scanning again.
            importing = false
            this.fonts = it
            updateViews()
        }
    }

    /**
     * While scanning, both buttons are disabled and dimmed to alpha 0.5; otherwise Cancel is
     * enabled and Done is enabled only if a font is selected. Example: idle with 2 fonts selected
     * gives both buttons enabled at alpha 1, and idle with none gives Done disabled at 0.5.
     */
    private fun updateButtonEnableState() {
        val enableImportButton: Boolean
        val importButtonAlpha: Float
        val enableCancelButton: Boolean
        val cancelButtonAlpha: Float

        if (importing) {
            enableCancelButton = false
            cancelButtonAlpha = 0.5f
            enableImportButton = false
            importButtonAlpha = 0.5f
        } else {
            if (selectedFonts.isEmpty()) {
                enableCancelButton = true
                enableImportButton = false
            } else {
                enableCancelButton = true
                enableImportButton = true

            }
            importButtonAlpha = if (enableImportButton) 1f else 0.5f
            cancelButtonAlpha = if (enableCancelButton) 1f else 0.5f
        }

        findViewById<Button>(ViewIds.buttonDone).isEnabled = enableImportButton
        findViewById<Button>(ViewIds.buttonDone).alpha = importButtonAlpha
        findViewById<Button>(ViewIds.buttonCancel).isEnabled = enableCancelButton
        findViewById<Button>(ViewIds.buttonCancel).alpha = cancelButtonAlpha
    }

    override fun onBackPressed() {
        if (!importing) {
            // disable back button when importing
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fontimport)
        // Leaving by Back or Cancel therefore reports RESULT_CANCELED; only the end of an import
        // sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        findViewById<RecyclerView>(ViewIds.rv_listfonts).layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )

        findViewById<Button>(ViewIds.button_grant_permission).setOnClickListener {
            // Request code 1 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }

        findViewById<Button>(ViewIds.buttonCancel).setOnClickListener {
            if (!importing) {
                finish()
            }
        }

        findViewById<Button>(ViewIds.buttonDone).setOnClickListener {
            if (!importing) {
                if (selectedFonts.isNotEmpty()) {

                    val progress = AlertDialog.Builder(this)
                        .setMessage(R.string.importing_fonts)
                        .setCancelable(false)
                        .create()

                    progress.show()

                    // A copy of the selection taken before the background work, so later changes
                    // to selectedFonts do not change this import.
                    val fonts = selectedFonts.toList()

                    // Written by the background block and read in then; holds the names of fonts
                    // that were rejected or failed to load.
                    val errors = mutableListOf<String>()

                    BackgroundTask {
                        val fontDir = ProjectFiles.getFontDirectory(this)

                        for (font in fonts) {
                            val fontFile = File(font.path)
                            // Any other extension, such as an uppercase TTF, is saved as ttf,
                            // since the comparison is case-sensitive.
                            var extension = fontFile.extension

                            if (extension != "ttf" && extension != "otf") {
                                extension = "ttf"
                            }

                            // The name falls back from typefaceName, to the display name without
                            // its last suffix, to the file name without extension; for example,
                            // display name Roboto-Bold.ttf gives Roboto-Bold.
                            val fontName = font.typefaceName
                                ?: font.displayName?.substringBeforeLast('.') ?: fontFile.nameWithoutExtension
                            val saveFile = fontDir.resolve("${fontName}.${extension}")

                            // A name holding a path separator or .. could resolve outside the font
                            // directory; for example, ../x has a different parent, so that font is
                            // reported and nothing is written.
                            if (!isDirectChild(fontDir, saveFile)) {
                                errors.add(fontName)
                                continue
                            }

                            // If a file of that name already exists, it is left as is and not
                            // reported, so a duplicate name is skipped silently.
                            if (!saveFile.exists()) {
                                fontFile.copyTo(saveFile)
                                // A copied file that cannot be loaded as a typeface is removed and reported
                                var error = false
                                try {
                                    // A file that holds no font gives the default typeface
                                    val typeface = Typeface.createFromFile(saveFile)
                                    if (typeface == null || typeface == Typeface.DEFAULT)
                                        error = true

                                } catch (e: RuntimeException) {
                                    error = true
                                }
                                if (error) {
                                    saveFile.delete()
                                    errors.add(fontName)
                                }
                            }
                        }

                        // count is the number of selected fonts, including any that failed or were
                        // skipped.
                        FirebaseAnalytics.getInstance(this).logEvent("font_install",
                            Bundle().apply {
                                putInt("count", fonts.size)
                            })

                        // Called once, after the loop has finished writing all files.
                        populateFontLookup()
                    }.then {
                        // Both ways out of the error dialog, OK and cancel, dismiss the progress
                        // dialog and finish with RESULT_OK, because fonts without errors stay
                        // installed.
                        if (errors.isNotEmpty()) {

                            AlertDialog.Builder(this)
                                .setTitle(R.string.import_failed)
                                .setMessage(getString(R.string.font_import_failed) + "\n\n" + errors.joinToString(", "))
                                .setOnCancelListener {
                                    it.dismiss()
                                    progress.dismiss()
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                                .setPositiveButton(R.string.button_ok) { dialog, _ ->
                                    dialog.dismiss()
                                    progress.dismiss()
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }
                                .show()
                        } else {
                            progress.dismiss()
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }

            }
        }

        updateViews()
    }

    /**
     * Compares canonical files, so .. segments and symbolic links are resolved first; only a file
     * whose parent is exactly dir passes, and one in a subdirectory fails.
     */
    private fun isDirectChild(dir: File, file: File): Boolean {
        val parent = file.canonicalFile.parentFile ?: return false
        return parent == dir.canonicalFile
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                // Only the first result, READ_EXTERNAL_STORAGE, is checked; on denial nothing
                // changes and the permission prompt stays shown.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateViews()
                }
            }
        }
    }

}
