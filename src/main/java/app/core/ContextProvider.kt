/*
 * Each open reads the context anew through the provider; a uri that sampleAsset maps to an asset
 * name opens from the app's assets, and any other goes through the content resolver.
 */
package app.core

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException
import java.io.InputStream
import sample.media.sampleAsset

/** Hands out a Context, asked for on each use, and opens content through its resolver; a sample's uri opens its asset. */
class ContextProvider(private val provider: () -> Context?) {
    /**
     * The given context is held for as long as this object lives.
     */
    constructor(context: Context) : this({ context })

    val context: Context? get() = provider()

    /**
     * Throws NullPointerException when the provider gives null; a null from the resolver becomes
     * FileNotFoundException, where the other opens return null.
     */
    fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = sampleAsset(uri)?.let { context!!.assets.openFd(it).parcelFileDescriptor }
        ?: context!!.contentResolver.openFileDescriptor(uri, mode) ?: throw FileNotFoundException(uri.toString())

    fun openAssetFileDescriptor(uri: Uri, mode: String): AssetFileDescriptor? =
        sampleAsset(uri)?.let { context!!.assets.openFd(it) } ?: context!!.contentResolver.openAssetFileDescriptor(uri, mode)

    fun openInputStream(uri: Uri): InputStream? = sampleAsset(uri)?.let { context!!.assets.open(it) } ?: context!!.contentResolver.openInputStream(uri)

    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        context!!.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
}
