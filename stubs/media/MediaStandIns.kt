/*
 * Stand-ins for two devices of the phone under Robolectric, which has neither:
 * - MediaStoreStandIn, the media store (the "media" content provider): the photos and videos a test
 *   puts on the phone (put), listed by kind and folder, a page at a time, newest first, described,
 *   read and thumbnailed as MediaStore does; the entries an app makes for a new picture (insert,
 *   then written) and removes. A test installs it with install().
 * - CameraStandIn, the camera app: it answers the app's last "take a picture" request by writing a
 *   picture where the request asked and returning success.
 */
package app.renvatia.stub

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MediaStoreStandIn : ContentProvider() {
  class Entry(val id: Long, val name: String, val mime: String, val file: File, val takenMs: Long?, val bucket: String) {
    val video get() = mime.startsWith("video/")
    val uri: Uri get() = ContentUris.withAppendedId(
      if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
  }

  companion object {
    private val entries = mutableListOf<Entry>()
    private var dir: File? = null

    /** An empty media store for this test, in [cacheDir]. */
    fun install(cacheDir: File) {
      entries.clear()
      dir = File(cacheDir, "media-store").apply { mkdirs() }
      Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }

    /** Puts a picture or video on the phone, taken at [takenMs] in folder [bucket]; its uri. */
    fun put(name: String, mime: String, bytes: ByteArray, takenMs: Long, bucket: String = "Camera"): Uri =
      add(name, mime, takenMs, bucket).also { it.file.writeBytes(bytes) }.uri

    private fun add(name: String, mime: String, takenMs: Long?, bucket: String): Entry {
      val id = (entries.maxOfOrNull { it.id } ?: 0L) + 1
      return Entry(id, name, mime, File(dir, "$id"), takenMs, bucket).also { entries += it }
    }
  }

  override fun onCreate() = true

  private fun entry(uri: Uri) = uri.lastPathSegment?.toLongOrNull()?.let { id -> entries.firstOrNull { it.id == id } }

  override fun getType(uri: Uri) = entry(uri)?.mime

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    rows(uri, projection, selection, args, null, 0)

  override fun query(uri: Uri, projection: Array<String>?, q: Bundle?, signal: CancellationSignal?): Cursor = rows(
    uri, projection, q?.getString(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION),
    q?.getStringArray(android.content.ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
    q?.getInt(android.content.ContentResolver.QUERY_ARG_LIMIT, -1)?.takeIf { it >= 0 },
    q?.getInt(android.content.ContentResolver.QUERY_ARG_OFFSET, 0) ?: 0,
  )

  /** One entry, or the entries the selection's kind (media_type) and folder (?) keep, newest first. */
  private fun rows(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, limit: Int?, offset: Int): Cursor {
    val kinds = Regex("${FileColumns.MEDIA_TYPE} (?:= (\\d)|IN \\((\\d), (\\d)\\))").find(selection.orEmpty())
      ?.groupValues?.drop(1)?.mapNotNull { it.toIntOrNull() }
    val bucket = if (selection.orEmpty().contains("${MediaStore.MediaColumns.BUCKET_DISPLAY_NAME} = ?")) args?.firstOrNull() else null
    val hits = entry(uri)?.let { listOf(it) } ?: entries
      .filter { e -> kinds == null || (if (e.video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE) in kinds }
      .filter { bucket == null || it.bucket == bucket }
      .sortedByDescending { it.takenMs ?: 0L }.drop(offset).let { if (limit != null) it.take(limit) else it }
    val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
    return MatrixCursor(columns).apply {
      hits.forEach { e ->
        addRow(columns.map { c ->
          when (c) {
            MediaStore.MediaColumns._ID -> e.id
            FileColumns.MEDIA_TYPE -> if (e.video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE
            MediaStore.MediaColumns.DATE_TAKEN -> e.takenMs
            MediaStore.MediaColumns.DATE_ADDED -> (e.takenMs ?: 0L) / 1000
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> e.bucket
            MediaStore.MediaColumns.SIZE -> e.file.length()
            MediaStore.MediaColumns.DURATION -> null
            MediaStore.MediaColumns.DISPLAY_NAME -> e.name
            MediaStore.MediaColumns.MIME_TYPE -> e.mime
            else -> null
          }
        })
      }
    }
  }

  /** A new, empty entry (a camera shot's or a download's destination). */
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val v = values ?: ContentValues()
    val mime = v.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "image/jpeg"
    val bucket = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.trimEnd('/')?.substringAfterLast('/') ?: "Pictures"
    return add(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "media", mime, System.currentTimeMillis(), bucket)
      .also { it.file.createNewFile() }.uri
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = if (entry(uri) != null) 1 else 0

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val e = entry(uri) ?: return 0
    entries.remove(e)
    e.file.delete()
    return 1
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
    entry(uri)?.let { ParcelFileDescriptor.open(it.file, ParcelFileDescriptor.parseMode(mode)) }
}

object CameraStandIn {
  /** Answers [activity]'s last camera request: [jpeg] goes where it asked, and the shot succeeds. */
  fun shoot(activity: Activity, jpeg: ByteArray) {
    val shadow = shadowOf(activity)
    val asked = shadow.nextStartedActivityForResult
    check(asked.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) { "no camera request: ${asked.intent}" }
    @Suppress("DEPRECATION")
    val out = asked.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    activity.contentResolver.openOutputStream(out)!!.use { it.write(jpeg) }
    shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent())
  }
}
