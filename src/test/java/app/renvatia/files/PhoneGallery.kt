/*
 * Test helper: the phone's photo library (MediaStore) as a small provider of named files taken now,
 * answering the queries photo backup and the upload queue make.
 */
package app.renvatia.files

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.Robolectric

class PhoneGallery : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = files[uri.lastPathSegment?.toIntOrNull()?.minus(1) ?: -1]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        val c = MatrixCursor(cols)
        val rows = if (uri.lastPathSegment?.toIntOrNull() != null) listOf(file(uri)) else files
        for (f in rows) c.addRow(cols.map { col ->
            when (col) {
                MediaStore.MediaColumns._ID -> files.indexOf(f) + 1
                MediaStore.Files.FileColumns.MEDIA_TYPE -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                MediaStore.MediaColumns.SIZE, OpenableColumns.SIZE -> f.length()
                OpenableColumns.DISPLAY_NAME -> f.name
                MediaStore.MediaColumns.DATE_ADDED -> f.lastModified() / 1000
                MediaStore.MediaColumns.DATE_TAKEN -> f.lastModified()
                else -> null
            }
        })
        return c
    }

    override fun getType(uri: Uri) = "image/jpeg"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private var files = listOf<File>()

        /** Puts photos of the given names and sizes in the library (media ids 1, 2, ...). */
        fun install(ctx: Context, photos: List<Pair<String, Int>>) {
            files = photos.map { (name, size) -> File(ctx.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) } }
            Robolectric.buildContentProvider(PhoneGallery::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        }
    }
}
