package app.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import java.io.InputStream

/** Hands out a Context, asked for on each use, and opens content through its resolver. */
class ContextProvider(private val provider: () -> Context?) {
    constructor(context: Context) : this({ context })

    val context: Context? get() = provider()

    fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        context!!.contentResolver.openFileDescriptor(uri, mode) ?: throw FileNotFoundException(uri.toString())

    fun openAssetFileDescriptor(uri: Uri, mode: String): AssetFileDescriptor? =
        context!!.contentResolver.openAssetFileDescriptor(uri, mode)

    fun openInputStream(uri: Uri): InputStream? = context!!.contentResolver.openInputStream(uri)

    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        context!!.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
}
