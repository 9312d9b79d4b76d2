/*
 * Keeps a per-user queue of chat notices in the app's security preferences and posts them to the
 * server in the background. `record` stores or replaces the entry for an event under the object's
 * monitor, then launches `flush`. `flush` runs one at a time behind a mutex and posts a snapshot
 * of the queue. It removes each entry only if it was not rewritten during its post. `activity`
 * builds a notice from a system notification.
 */
package app.renvatia.net

import android.app.Notification
import android.content.Context
import app.renvatia.core.design.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object NoticeOutbox {
  /**
   * `SupervisorJob` keeps one failed flush from cancelling the scope for later ones.
   */
  private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val sending = Mutex()

  private fun key(userId: String) = "messenger-notices:$userId"

  // Stores a notice for the signed-in owner and schedules sending it.
  @Synchronized
  fun record(
    ctx: Context, event: String, type: String, title: String, text: String,
    ownerUserId: String? = RenvaTiaAuth.userId(ctx),
  ) {
    val appCtx = ctx.applicationContext
    val userId = RenvaTiaAuth.userId(appCtx) ?: return
    // The notice is dropped unless it belongs to the user signed in right now.
    if (userId != ownerUserId) return
    val preferences = RenvaTiaAuth.appSecurityPrefs(appCtx)
    val pending = JSONObject(preferences.getString(key(userId), "{}") ?: "{}")
    // Entries are keyed by event, so recording the same event again replaces the pending notice
    // rather than adding a second one.
    pending.put(event, JSONObject()
      .put("key", event.take(140)).put("type", type)
      .put("title", title.take(120)).put("text", text.take(512)))
    preferences.edit().putString(key(userId), pending.toString()).apply()
    io.launch { flush(appCtx) }
  }

  // Posts every pending notice and drops it afterwards unless it was replaced meanwhile.
  suspend fun flush(context: Context) {
    sending.withLock {
      val userId = RenvaTiaAuth.userId(context) ?: return
      val preferences = RenvaTiaAuth.appSecurityPrefs(context)
      // This locks the same monitor as `record`, so the snapshot never sees a half-written update.
      val pending = synchronized(this) {
        JSONObject(preferences.getString(key(userId), "{}") ?: "{}")
      }
      val keys = pending.keys()
      while (keys.hasNext()) {
        val event = keys.next()
        // If a different user signs in during the loop, the remaining notices stay queued under
        // the old user's key.
        if (RenvaTiaAuth.userId(context) != userId) break
        val body = pending.getJSONObject(event)
        ApiClient.call(context, "POST", "/api/chat/notices", body, userId = userId)
        synchronized(this) {
          val current = JSONObject(preferences.getString(key(userId), "{}") ?: "{}")
          // Comparing the serialized entries keeps a notice that was re-recorded with new content
          // during the post, so it goes out on a later flush.
          if (current.optJSONObject(event)?.toString() == body.toString()) {
            current.remove(event)
          }
          preferences.edit().putString(key(userId), current.toString()).apply()
        }
      }
    }
  }

  fun activity(
    ctx: Context, event: String, type: String, notification: Notification, owner: String?,
    completed: Boolean = false,
  ) {
    val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
    // A completed activity shows the shared "done" string instead of the notification's text, and
    // a notification without a title records nothing.
    val text = if (completed) ctx.getString(R.string.common_done)
    else notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
    if (title.isNotBlank()) record(ctx, event, type, title, text, owner)
  }
}
