/*
 * Downloads a shared photo or video over HTTPS and writes it into the device's shared media
 * collection on Android 10 or newer. A hidden gallery row is created first, the bytes are copied
 * into it, and the row is then made visible; any failure after the insert deletes the row.
 */
package app.renvatia.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import app.renvatia.net.PhotoSharesApi
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.time.Instant

// ─── save one photo to the gallery ───────────────────────────────────────────

/**
 * Streams one photo straight from [PhotoSharesApi.Photo.downloadUrl] into the
 * gallery through a pending MediaStore entry, and returns the number of rows
 * updated when the entry is published.
 */
suspend fun savePhoto(photo: PhotoSharesApi.Photo, ctx: Context): Int {
    // Only HTTPS download URLs are accepted.
    require(photo.downloadUrl.startsWith("https://")) { "not_https" }
    // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY exist only from API 29, so older
    // devices are refused before anything is inserted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) error("needs_android_10")

    // "Beach.JPG" gives "jpg"; a name with no dot gives an empty extension, whose lookup fails, so
    // the type falls back on the video flag.
    val ext = photo.name.substringAfterLast('.', "").lowercase()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        ?: if (photo.video) "video/mp4" else "image/jpeg"
    // A missing or unparsable timestamp just leaves DATE_TAKEN unset instead of failing the save.
    val takenMs = runCatching { Instant.parse(photo.takenAt).toEpochMilli() }.getOrNull()
    // Taken from the resolved MIME type, not the video flag, so a ".mp4" name goes to Movies and
    // the video collection even when the flag is false.
    val isVideo = mime.startsWith("video/")

    val cv = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, photo.name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            if (isVideo) Environment.DIRECTORY_MOVIES + "/1ife"
            else Environment.DIRECTORY_PICTURES + "/1ife",
        )
        if (takenMs != null) put(MediaStore.MediaColumns.DATE_TAKEN, takenMs)
        // Keeps the entry hidden from other apps until the copy finishes and the update below
        // clears it.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val collection =
        if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val resolver = ctx.applicationContext.contentResolver
    val uri = resolver.insert(collection, cv) ?: error("gallery_unavailable")

    try {
        val resp = PhotoSetSaver.http.newCall(Request.Builder().url(photo.downloadUrl).build())
            .execute()
        resp.use {
            // A 404 becomes "download_failed_404" and reaches the catch, which removes the
            // placeholder.
            if (!it.isSuccessful) error("download_failed_${it.code}")
            val body = it.body ?: error("download_empty")
            resolver.openOutputStream(uri)!!.use { out -> body.byteStream().copyTo(out) }
        }
        val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        return resolver.update(uri, done, null, null)
    } catch (e: Throwable) {
        // Don't leave a half-written IS_PENDING placeholder in the gallery.
        runCatching { resolver.delete(uri, null, null) }
        // Delete errors are swallowed above, so the caller always sees the original failure.
        throw e
    }
}

/** Saves a photo set's photos to the device and remembers, per set, which were saved. */
object PhotoSetSaver {
    /** The client the downloads go through (the photos' https download URLs). */
    val http: OkHttpClient = OkHttpClient.Builder().callTimeout(5, TimeUnit.MINUTES).build()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("photo_set_saves", Context.MODE_PRIVATE)

    /** The file ids of set [setId] saved on this device so far. */
    fun saved(ctx: Context, setId: String): Set<String> = prefs(ctx).getStringSet(setId, null).orEmpty().toSet()

    /** Records [ids] as the saved photos of set [setId]. */
    fun remember(ctx: Context, setId: String, ids: Set<String>) = prefs(ctx).edit().putStringSet(setId, ids).apply()

    /** Downloads [photo] into the gallery, off the main thread. */
    suspend fun save(ctx: Context, photo: PhotoSharesApi.Photo) = withContext(Dispatchers.IO) { savePhoto(photo, ctx) }
}

