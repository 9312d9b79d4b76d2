/*
 * Defines plain data records for music: a track with its file, metadata, play count, favorite
 * flag, visibility, media URLs and sharing details, plus a session record pairing an owner id with
 * a connected flag. Neither type has behavior beyond Kotlin's generated data class members.
 */
package app.renvatia.net

/**
 * Every Track field after sharedGrantId has a null or false default, so a track can be built
 * without its later sharing, playlist and program details.
 */
object MusicApi {

  /** A single music track, either owned or shared. */
  data class Track(
      val id: String,
      val fileId: String,
      val title: String,
      val artist: String?,
      val album: String?,
      val folder: String?,
      val durationMs: Long?,
      val playCount: Int,
      val isFavorite: Boolean,
      val visibility: String,
      val audioUrl: String,
      val coverUrl: String?,
      val sharedFrom: String?,
      val sharedGrantId: String?,
      val sharedName: String? = null,
      val sharedMessage: String? = null,
      val sharedAt: String? = null,
      val sharedAllowReshare: Boolean = false,
      /** Playlist this shared track came with, if any. */
      val sharedPlaylistId: String? = null,
      val sharedPlaylistTitle: String? = null,
      val addedAt: String? = null,
      val sharedCollection: Boolean = false,
      val sharedNew: Boolean = false,
      val sharedAddedAt: String? = null,
      val programId: String? = null,
      val programTitle: String? = null,
  )

  /** YouTube session state. */
  data class YouTubeSession(
      val ownerId: String,
      val connected: Boolean,
  )
}
