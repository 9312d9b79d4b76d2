/*
 * Uploads finished torrent files into the owner's library and keeps the torrent engine's local
 * copies in step with the upload queue. save enqueues the main file and its ready companions,
 * records keep plans with the engine, then calls reconcile. reconcile turns the owner's upload
 * jobs into receipts and lets the engine decide what changes, using inUse to spare playing files.
 * Saves run one at a time under a shared mutex, and nothing happens when the signed-in user is not
 * the owner.
 */
package app.renvatia.work

import android.content.Context
import android.net.Uri

import app.renvatia.LogBus
import app.renvatia.data.UploadDatabase
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.ActiveMediaFiles
import app.renvatia.player.Music
import app.renvatia.torrent.TorrentEngine
import app.renvatia.torrent.TorrentFiles
import app.renvatia.torrent.TorrentKeepPart
import app.renvatia.torrent.TorrentKeepPlan
import app.renvatia.torrent.TorrentLibraryState
import app.renvatia.torrent.TorrentUploadReceipt

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object TorrentLibrary {
  /**
   * Held for the whole of save, so two saves never interleave their enqueues and keep plans.
   */
  private val saves = Mutex()

  fun inUse(uri: String): Boolean {
    if (ActiveMediaFiles.contains(uri)) return true
    // A torrent file counts as in use only when the current track id and the uri path both match
    // the same owner key, hash and file.
    val id = Music.now.value.id ?: return false
    val path = Uri.parse(uri).path ?: return false
    return TorrentEngine.items.value.any { item ->
      item.files.any { file ->
        id == "torrent:${TorrentFiles.ownerKey(item.record.owner)}:${item.record.hash}:${file.index}" &&
          path.endsWith("/torrent/${TorrentFiles.ownerKey(item.record.owner)}/${item.record.hash}/${file.path}")
      }
    }
  }

  suspend fun reconcile(context: Context, owner: String): Boolean {
    if (RenvaTiaAuth.userId(context) != owner) return false
    // The done flag is true only for jobs in state "done"; a null owner id becomes an empty
    // string.
    val receipts = UploadDatabase.get(context).jobs().all(owner).first().map { job ->
      TorrentUploadReceipt(job.ownerId.orEmpty(), job.id, job.uri, job.state == "done", job.fileId)
    }
    val changed = TorrentEngine.reconcileLibrary(
      context,
      owner,
      receipts,
      ::inUse
    )
    // The cleanup worker is scheduled only when the engine reports a change.
    if (changed) TorrentCleanupWorker.schedule(context, owner)
    return changed
  }

  suspend fun reconcileQuietly(context: Context, owner: String) {
    try {
      reconcile(context, owner)
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      LogBus.log("ERR", "torrent cleanup deferred: ${error.javaClass.simpleName}")
      // Any other failure defers the work to the cleanup worker, and a failure to schedule it is
      // ignored.
      runCatching { TorrentCleanupWorker.schedule(context, owner) }
    }
  }

  suspend fun save(
    context: Context,
    owner: String,
    hash: String,
    index: Int,
    removeLocal: Boolean = false,
    name: String? = null,
    movieMatch: String? = null
  ): Boolean = saves.withLock {
    if (RenvaTiaAuth.userId(context) != owner) error("torrent_account")
    // first throws if the hash or index is not known to the engine.
    val item = TorrentEngine.items.value.first { it.record.owner == owner && it.record.hash == hash }
    val file = item.files.first { it.index == index }
    require(file.video || file.audio) { "torrent_invalid" }
    // Keeps the chosen index plus only those companions already marked ready.
    val companions = TorrentLibraryState.companions(item.files, setOf(index))
      .filter { it == index || item.files.first { f -> f.index == it }.ready }
    val sources = companions.associateWith { TorrentEngine.file(hash, it) ?: error("torrent_invalid") }
    // NonCancellable lets enqueues and keep plans finish together once started.
    withContext(NonCancellable) {
      TorrentEngine.keepPlan(owner, hash, index, if (removeLocal) TorrentKeepPlan(false, emptyList()) else null)
      val source = sources.getValue(index)
      val rawName = name?.let(TorrentFiles::cleanName)?.takeIf(String::isNotBlank)
      // A name "My Film" with source "a.mkv" gives "My Film.mkv"; without a name the source name
      // is used.
      val mainName = rawName?.let { "$it.${source.extension}" } ?: source.name
      val mainJob = Uploads.enqueueOwned(
        context = context,
        file = source,
        name = mainName,
        folder = if (file.audio) "play/music" else "play/movie",
        kind = if (file.audio) "track" else "movie",
        owner = owner,
        taskable = false,
        subtitleMatch = movieMatch.takeIf { file.video }
      )
      val parts = mutableListOf(TorrentKeepPart(index, mainJob, Uri.fromFile(source).toString()))
      if (removeLocal) {
        // The plan is rewritten with a copy after each enqueue, so it lists exactly the jobs
        // enqueued so far.
        TorrentEngine.keepPlan(owner, hash, index, TorrentKeepPlan(false, parts.toList()))
      }
      sources.filterKeys { it != index }.forEach { (companionIndex, companion) ->
        val companionName = rawName?.let {
          // Source "a.mkv" and companion "a.en.srt" give ".en.srt"; a companion not starting with
          // "a" falls back to ".srt".
          val suffix = companion.name.removePrefix(source.nameWithoutExtension)
            .takeIf { value -> value != companion.name } ?: ".${companion.extension}"
          "$it$suffix"
        } ?: companion.name
        val job = Uploads.enqueueOwned(
          context = context,
          file = companion,
          name = companionName,
          folder = "play/movie",
          kind = "movie-subtitle-job:$mainJob",
          owner = owner,
          taskable = false
        )
        parts += TorrentKeepPart(companionIndex, job, Uri.fromFile(companion).toString())
        if (removeLocal) {
          TorrentEngine.keepPlan(owner, hash, index, TorrentKeepPlan(false, parts.toList()))
        }
      }
      if (removeLocal) {
        // true marks the plan complete, once every part is enqueued.
        TorrentEngine.keepPlan(owner, hash, index, TorrentKeepPlan(true, parts))
      }
      Uploads.kick(context)
    }
    // save's result is whatever reconcile returns.
    reconcile(context, owner)
  }
}
