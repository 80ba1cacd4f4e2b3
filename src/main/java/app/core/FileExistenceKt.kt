/*
 * Probes whether a Uri can be opened for reading and maps the outcome to a FileState: a missing
 * file gives NotExist, and other I/O failures are logged and give Error.
 */
package app.core

import android.net.Uri
import app.net.logWarning
import sample.media.MediaSchemes
import java.io.FileNotFoundException
import java.io.IOException

fun ContextProvider.fileExists(uri: Uri) =
        if (uri.scheme == MediaSchemes.content.scheme())
        // files with this scheme are always reported as existing
            FileState.Exist
        else {
            try {
                // The stream is opened only as a probe and closed at once without being read.
                openFile(uri, "r").close()
                FileState.Exist
            } catch (ex: FileNotFoundException) {
                FileState.NotExist
            } catch (ex: IOException) {
                logWarning("Error checking if file exists: $uri", ex)
                FileState.Error
            }
        }
