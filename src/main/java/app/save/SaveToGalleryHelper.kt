/*
 * Copies an exported file to the gallery, hands it to a share chooser, or both, then reports an
 * ExportResult. The local functions save, share and done are either run in a row or put behind a
 * two-button prompt. The result carries the saved file only when a gallery copy was made, and null
 * when the file was only shared.
 */
package app.save

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaScannerConnection
import android.widget.Toast
import androidx.core.content.FileProvider
import com.prinovo.motioz.R
import java.io.File

object SaveToGalleryHelper {
    /**
     * Saves [file] as [galleryFile] (when [saveToGallery] and there is one) and offers it to other
     * apps through a copy in the share cache. With [sharePrompt] the user first picks between
     * saving ([saveLabelRes]) and sharing. [onComplete] then gets what was done.
     */
    fun saveAndShare(activity: Activity, file: File, galleryFile: File?, saveToGallery: Boolean, saveLabelRes: Int, savedMessageRes: Int,
                     mimeType: String, shareMessage: String, onComplete: ((ExportResult) -> Unit)?, sharePrompt: Boolean,
                     projectId: String, projectHash: String, projectDuration: Int, projectLastModified: Long) {
        // Returns null without touching storage when saving is off or there is no gallery target;
        // otherwise it overwrites any existing gallery file and asks the media scanner to index
        // it.
        fun save(): File? {
            if (!saveToGallery || galleryFile == null) return null
            file.copyTo(galleryFile, overwrite = true)
            MediaScannerConnection.scanFile(activity, arrayOf(galleryFile.path), arrayOf(mimeType), null)
            Toast.makeText(activity, savedMessageRes, Toast.LENGTH_SHORT).show()
            return galleryFile
        }

        fun share() {
            // Sharing uses a copy under cacheDir/share, exposed through the app's FileProvider
            // authority; the read-grant flag lets the chosen app open it.
            val shareFile = file.copyTo(activity.cacheDir.resolve("share").resolve(file.name), overwrite = true)
            val send = Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", shareFile))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, shareMessage))
        }

        fun done(saved: File?) =
            onComplete?.invoke(ExportResult(file, saved, mimeType, projectId, projectHash, projectDuration, projectLastModified))

        // In the prompt the two buttons exclude each other, so saving reports the gallery file and
        // sharing reports null.
        if (sharePrompt) {
            AlertDialog.Builder(activity)
                .setMessage(shareMessage)
                .setNegativeButton(saveLabelRes) { d, _ -> d.dismiss(); done(save()) }
                .setPositiveButton(R.string.share) { d, _ -> d.dismiss(); share(); done(null) }
                .create().show()
        } else {
            // Without a prompt, save runs before share, so the result can carry the gallery file
            // while the file is also shared.
            val saved = save()
            share()
            done(saved)
        }
    }
}
