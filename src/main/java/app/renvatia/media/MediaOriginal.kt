/*
 * Lists device photos and videos from MediaStore and builds a description of one picked file from
 * its original bytes. permissions, has, isPartial and hasPermissions decide whether gallery
 * queries may run, while buckets and gallery page through the external Files collection and return
 * Item rows for a grid. describe first calls originalUri so that later reads reach the original
 * file. It then merges the OpenableColumns name and size, the MediaStore DATE_TAKEN column, and
 * EXIF or container metadata into an Original. No state is kept between calls, and every method
 * works only from the Context it is given.
 */
package app.renvatia.media

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Gallery access through MediaStore, and descriptions of picked files read
 * from their originals.
 *
 * `MediaStore.setRequireOriginal` is applied to picked MediaStore URIs so the
 * file's own metadata, including location, can be read.
 */
object MediaOriginal {

    /**
     * Authority of the system documents provider for media; originalUri maps URIs under it back to
     * MediaStore URIs.
     */
    private const val MEDIA_DOCUMENTS = "com.android.providers.media.documents"

    /// Which permissions the gallery needs.
    fun permissions(): Array<String> {
        // The list depends only on the running API level, so the permission checks below, which
        // call this again, always see the same set.
        val sdk = Build.VERSION.SDK_INT
        return when {
            // API 34 adds the user-selected permission so a request can end in partial access;
            // ACCESS_MEDIA_LOCATION is requested from API 29 on, because location in media read
            // from 29 on is redacted without it.
            sdk >= 34 -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, // partial access
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            sdk >= 33 -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            // On API 29 to 32 the single storage permission covers both images and videos.
            sdk >= 29 -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
            )
            else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * True only when the permission is currently granted; every permission check in this object
     * goes through it.
     */
    private fun has(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /// Whether the user gave access to a subset of the library only.
    fun isPartial(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 34 &&
            !has(ctx, Manifest.permission.READ_MEDIA_IMAGES) &&
            has(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) &&
            has(ctx, Manifest.permission.ACCESS_MEDIA_LOCATION)

    /**
     * On API 33, for example, this needs READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and
     * ACCESS_MEDIA_LOCATION all granted; on API 28 only READ_EXTERNAL_STORAGE.
     */
    fun hasPermissions(ctx: Context): Boolean =
        // Requires every needed permission, EXCEPT the partial-access opt-in;
        // partial access on its own also counts as granted.
        permissions().filter { it != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }.all { has(ctx, it) } ||
            isPartial(ctx)

    /// Resolve a picked URI to its MediaStore URI with
    /// `MediaStore.setRequireOriginal` applied, so the untouched original with
    /// its metadata is read. Falls back to the picked URI when it cannot be
    /// resolved to a MediaStore content URI.
    fun originalUri(ctx: Context, picked: Uri): Uri {
        // getMediaUri and setRequireOriginal exist only from API 29, so on older releases the
        // picked URI is used as is.
        if (Build.VERSION.SDK_INT < 29) return picked
        // Only two sources are resolved: a URI already under the MediaStore authority, and a media
        // documents URI mapped through getMediaUri. Any other authority, or a null mapping,
        // returns the picked URI unchanged.
        val media = when {
            picked.authority == MediaStore.AUTHORITY -> picked
            picked.authority == MEDIA_DOCUMENTS -> {
                // getMediaUri can throw; fall back to the picked URI then.
                runCatching { MediaStore.getMediaUri(ctx, picked) }.getOrNull()
            }
            else -> null
        } ?: return picked
        // All content reads in describe go through this returned URI.
        return MediaStore.setRequireOriginal(media)
    }

    /// Full metadata for the original of a picked item: what it is, when it was
    /// taken, and where.
    fun describe(ctx: Context, picked: Uri): Original {
        // Reads of the content go through the resolved uri, while the MIME type and the name and
        // size query below still use the picked URI as given.
        val uri = originalUri(ctx, picked)
        // The fallback type matches neither the image nor the video branch below, so an unknown
        // type yields no location and no file capture time.
        val mime = ctx.contentResolver.getType(picked) ?: "application/octet-stream"

        // Defaults kept when the provider returns no row or lacks a column; a size still at 0
        // triggers the descriptor fallback further down.
        var name = "upload"
        var size = 0L
        ctx.contentResolver.query(
            picked,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null,
        )?.use {
            if (it.moveToFirst()) {
                // getColumnIndex returns -1 for a missing column, so each column is read only when
                // present, and a null display name leaves the default in place.
                it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    .takeIf { i -> i >= 0 }
                    ?.let { i -> it.getString(i)?.let { n -> name = n } }
                it.getColumnIndex(OpenableColumns.SIZE)
                    .takeIf { i -> i >= 0 }
                    ?.let { i -> size = it.getLong(i) }
            }
        }

        // The capture time as indexed by MediaStore.
        val libraryTaken = when {
            // Only MediaStore URIs carry DATE_TAKEN, so a picked URI that could not be resolved
            // gets no library date.
            !isMediaStore(uri) -> null
            else -> runCatching {
                // A failing query is absorbed by runCatching and leaves libraryTaken null instead
                // of aborting describe.
                ctx.contentResolver.query(
                    uri, arrayOf(MediaStore.MediaColumns.DATE_TAKEN), null, null, null,
                )?.use {
                    if (it.moveToFirst()) {
                        val i = it.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)
                        // A null DATE_TAKEN stays null rather than reading as 0, so the choice
                        // falls to the file's own time or to nothing.
                        if (i >= 0 && !it.isNull(i)) it.getLong(i) else null
                    } else null
                }
            }.getOrNull()
        }

        // When the provider reported 0 or no size, statSize of an opened descriptor is tried; a
        // null descriptor or an exception keeps 0.
        if (size == 0L) {
            size = runCatching {
                ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
            }.getOrNull() ?: 0L
        }

        // Location and the file's own capture time come from the file itself:
        // EXIF for images, container metadata for videos. When the file's
        // capture time is present it is used instead of the library date.
        var lat: Double? = null
        var lon: Double? = null
        var fileTaken: Long? = null

        when {
            // The branch is chosen by MIME prefix: image/jpeg goes to EXIF and video/mp4 to
            // MediaMetadataRetriever, while any other type leaves lat, lon and fileTaken null.
            // Each branch runs inside runCatching, so a read failure only drops that metadata.
            mime.startsWith("image/") -> runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { stream ->
                    val exif = ExifInterface(stream)

                    // latLong is null when the GPS tags are missing or cannot be read.
                    val ll = exif.latLong
                    // Exact zeros in both coordinates count as no fix and are dropped; a single
                    // zero coordinate, such as a point on the equator, is kept.
                    if (ll != null && (ll[0] != 0.0 || ll[1] != 0.0)) {
                        lat = ll[0]
                        lon = ll[1]
                    }

                    // With an offset tag the parsed instant is exact. Without
                    // one the EXIF date is local wall-clock, so it is shifted by
                    // the device's offset.
                    // (dateTimeOriginal parses DateTimeOriginal with its sub-second and offset tags.)
                    val origMs = exif.dateTimeOriginal
                    // DateTimeOriginal is tried first; the general DateTime tag is only read when
                    // it does not parse, and its own offset tag decides the shift the same way.
                    if (origMs != null) {
                        // For example, with no offset tag and a device zone of UTC+2, a stored
                        // 12:00 parses as 12:00 UTC and asLocal moves it back two hours to 10:00
                        // UTC.
                        fileTaken = if (exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL) == null) {
                            asLocal(origMs)
                        } else {
                            origMs
                        }
                    } else {
                        val dtMs = exif.dateTime
                        if (dtMs != null) {
                            fileTaken = if (exif.getAttribute(ExifInterface.TAG_OFFSET_TIME) == null) {
                                asLocal(dtMs)
                            } else {
                                dtMs
                            }
                        }
                    }
                }
            }
            mime.startsWith("video/") -> runCatching {
                // The retriever reads from this descriptor; use closes the descriptor only after
                // the finally block has released the retriever.
                ctx.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(pfd.fileDescriptor)
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)?.let { loc ->
                                val m = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(loc)
                                if (m != null) {
                                    lat = m.groupValues[1].toDoubleOrNull()
                                    lon = m.groupValues[2].toDoubleOrNull()
                                }
                            }
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { date ->
                                // "20240131T121314.000Z" — the container's date is UTC.
                                fileTaken = runCatching {
                                    SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US).apply {
                                        timeZone = TimeZone.getTimeZone("UTC")
                                    }.parse(date)?.time
                                }.getOrNull()
                            }
                        } finally {
                            // release runs even when setDataSource or extraction throws, before
                            // runCatching absorbs the error.
                            release()
                        }
                    }
                }
            }
        }

        // Prefer the file's own capture time, else the library date; a
        // non-positive time counts as unknown.
        return Original(
            uri = uri,
            name = name,
            mime = mime,
            size = size,
            capturedAt = (fileTaken ?: libraryTaken)?.takeIf { it > 0 }?.let(::iso),
            gpsLat = lat,
            gpsLng = lon,
        )
    }

    /**
     * describe uses this to decide whether a DATE_TAKEN query is possible; a media documents URI
     * passes only after originalUri has mapped it.
     */
    fun isMediaStore(uri: Uri): Boolean = uri.authority == MediaStore.AUTHORITY

    /**
     * Formats in UTC to whole seconds with a trailing Z, dropping milliseconds, so 1000 ms and
     * 1999 ms give the same string.
     */
    private fun iso(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    /// An instant that was parsed as UTC but really carries the device's local
    /// wall-clock, expressed as the instant that wall-clock means.
    ///
    /// Only correct for a file with NO offset: such EXIF stores local time by
    /// convention, and `parseDateTime` had to assume something. Applying the
    /// phone's offset for a file with one is wrong — the camera's day need not
    /// be the phone's day.
    internal fun asLocal(millis: Long): Long = millis - TimeZone.getDefault().getOffset(millis)

    /// Distinct buckets (folders) with at least one photo or video, most
    /// populous first. Image/video only.
    fun buckets(ctx: Context): List<Pair<String, Int>> {
        // LinkedHashMap keeps first-seen order, and sortedByDescending is stable, so buckets with
        // equal counts stay in the order the query returned them.
        val counts = LinkedHashMap<String, Int>()
        ctx.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME),
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN " +
                "(${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})",
            null, null,
        )?.use {
            val col = it.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            while (it.moveToNext()) {
                // Rows without a bucket name are skipped and counted nowhere.
                val name = it.getString(col) ?: continue
                counts[name] = (counts[name] ?: 0) + 1
            }
        }
        // Each pair is a bucket name and its number of image and video rows.
        return counts.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    /// Device gallery via MediaStore — images and videos, most recent first.
    /// Returns each item's content URI plus the MediaStore id, date, bucket,
    /// size and (for videos) duration.
    fun gallery(
        ctx: Context,
        offset: Int,
        limit: Int,
        videoOnly: Boolean? = null, // null = all, true = videos only, false = photos only
        bucket: String? = null,     // null = all folders
    ): List<Item> {
        // The Files collection mixes every media type, so the type clause narrows it; each row's
        // own MEDIA_TYPE picks the Images or Videos base URI later.
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION,
        )
        val typeClause = when (videoOnly) {
            true -> "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
            false -> "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            null -> "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN " +
                "(${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
        }
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so DATE_ADDED is scaled by 1000
        // before the two are compared; a photo taken at 5000 ms sorts level with one added at
        // second 5.
        val sort = "COALESCE(${MediaStore.MediaColumns.DATE_TAKEN}, " +
            "${MediaStore.MediaColumns.DATE_ADDED} * 1000) DESC"

        // The bucket name is passed as a bound argument and never spliced into the SQL; a null
        // bucket adds no filter.
        val bucketClause = if (bucket != null) " AND ${MediaStore.MediaColumns.BUCKET_DISPLAY_NAME} = ?" else ""
        val fullSelection = typeClause + bucketClause
        val selectionArgs = bucket?.let { arrayOf(it) }

        val items = mutableListOf<Item>()
        // API 30+ pages through the LIMIT/OFFSET query arguments; older
        // releases append them to the sort order.
        val cursor =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Selection, sort, limit and offset travel together; offset counts rows, so with a
                // limit of 60 the second page starts at offset 60.
                val args = Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, fullSelection)
                    if (selectionArgs != null) {
                        putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                    }
                    putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort)
                    putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
                    putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
                }
                ctx.contentResolver.query(collection, projection, args, null)
            } else {
                // limit and offset are Ints, so only digits enter this string; for limit 60 and
                // offset 120 the sort ends in LIMIT 60 OFFSET 120.
                val pagedSort = "$sort LIMIT $limit OFFSET $offset"
                ctx.contentResolver.query(collection, projection, fullSelection, selectionArgs, pagedSort)
            }
        // A null cursor leaves the list empty.
        cursor?.use { c ->
            val idC = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val typeC = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val takenC = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val addedC = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val bucketC = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val sizeC = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val durC = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
            while (c.moveToNext()) {
                val id = c.getLong(idC)
                val isVideo = c.getInt(typeC) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // Each item URI is rebuilt from the type-specific collection plus the row id,
                // rather than the Files collection URI.
                val base = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                           else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                // Mirrors the sort expression, so takenMs is always in milliseconds: a null
                // DATE_TAKEN with DATE_ADDED 5 gives 5000.
                val takenAt = (if (c.isNull(takenC)) c.getLong(addedC) * 1000 else c.getLong(takenC))
                // Images have no duration, so a null DURATION becomes 0; size is read as stored.
                items += Item(
                    uri = ContentUris.withAppendedId(base, id),
                    id = id,
                    isVideo = isVideo,
                    takenMs = takenAt,
                    bucket = c.getString(bucketC),
                    size = c.getLong(sizeC),
                    durationMs = if (c.isNull(durC)) 0L else c.getLong(durC),
                )
            }
        }
        // Items keep the query order, newest first by the combined date, so pages join end to end
        // when offsets advance by limit.
        return items
    }

    /// A small picture of [item] for a grid cell: the library's thumbnail, else (for a photo) the
    /// photo itself read at an eighth of its size; null where the device can make neither.
    fun thumbnail(ctx: Context, item: Item): Bitmap? = runCatching {
        if (Build.VERSION.SDK_INT >= 29) ctx.contentResolver.loadThumbnail(item.uri, Size(320, 320), null)
        else if (item.isVideo) @Suppress("DEPRECATION") MediaStore.Video.Thumbnails.getThumbnail(
            ctx.contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        else @Suppress("DEPRECATION") MediaStore.Images.Thumbnails.getThumbnail(
            ctx.contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
    }.getOrNull() ?: if (item.isVideo) null else runCatching {
        ctx.contentResolver.openInputStream(item.uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 })
        }
    }.getOrNull()

    /// One cell of the grid: enough to thumbnail, order, label, filter and page.
    data class Item(
        val uri: Uri,
        val id: Long,
        val isVideo: Boolean,
        val takenMs: Long,
        val bucket: String?,
        val size: Long,
        val durationMs: Long,
    )

    /// A picked file and what RenvaTia could learn about it locally.
    data class Original(
        val uri: Uri,
        val name: String,
        val mime: String,
        val size: Long,
        val capturedAt: String?,
        val gpsLat: Double?,
        val gpsLng: Double?,
    )
}
