/*
 * Describes one file upload as an immutable record: file details, optional capture metadata and
 * hash, and progress fields that start at state "queued".
 */
package app.renvatia.data

/**
 * Because this is a data class, copy() produces each updated state and leaves the original
 * unchanged.
 */
data class UploadJob(
  val id: Long = 0,

  val uri: String,

  val name: String,
  val mime: String,
  val size: Long,

  val category: String,

  val folderId: String? = null,
  val then: String? = null,

  val capturedAt: String? = null,
  val gpsLat: Double? = null,
  val gpsLng: Double? = null,

  val sha256: String? = null,

  val sessionId: String? = null,

  val state: String = "queued",

  val sent: Long = 0,

  val error: String? = null,
  val tries: Int = 0,

  val fileId: String? = null,

  val createdAt: Long = System.currentTimeMillis(),
  val doneAt: Long? = null,

  val sourceUri: String? = null,

  val ownerId: String? = null,

  val movieMatch: String? = null,
)
