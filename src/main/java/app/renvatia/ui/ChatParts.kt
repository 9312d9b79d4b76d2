/*
 * The chat screens' small helpers: the room calls the info sheet makes (gallery, pinned messages,
 * members, leaving, adding a contact), the feature navigation the chat tab was given (chatNav),
 * the forward sender (chatRepository), the wallpaper keys, the envelopes of sealed rooms, the
 * sticker catalog, the one-shot location fix and location sending (AppContainer), and the error
 * texts of failed calls (ApiException).
 */
package app.renvatia.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import app.renvatia.chat.ChatHub
import app.renvatia.net.ApiClient
import app.renvatia.net.ChatApi
import app.renvatia.net.LiveFix
import app.renvatia.net.objects
import java.time.Instant
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** The navigation the chat tab was opened with; null before it showed. */
var chatNav: FeatureNav? = null

/** The wallpapers a room may take. */
val WALLPAPERS: List<String> = ChatWallpapers.keys

private val chatScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** Sends content again (a forward) into a room. */
object chatRepository {
    fun sendMessage(ctx: Context, convId: String, content: JSONObject) {
        chatScope.launch { ChatHub.sendMessage(convId, JSONObject(content.toString()).apply { remove("clientId") }) }
    }
}

suspend fun loadMedia(ctx: Context, conv: ChatApi.Conversation, tab: String): List<ChatApi.Message> =
    runCatching { ChatApi.media(ctx, conv.id, tab) }.getOrDefault(emptyList())

suspend fun loadPinned(ctx: Context, conv: ChatApi.Conversation): List<ChatApi.Message> =
    runCatching { ChatApi.pinned(ctx, conv.id) }.getOrDefault(emptyList())

suspend fun unpinMessage(ctx: Context, conv: ChatApi.Conversation, msg: ChatApi.Message) {
    ChatHub.changed(ChatApi.act(ctx, msg.id!!, JSONObject().put("action", "unpin")))
}

/** Puts the person in my address book. */
suspend fun addContact(ctx: Context, person: ChatApi.Person) {
    ApiClient.post(ctx, "/api/contacts", JSONObject().put("name", person.name).put("nickname", "@" + person.handle))
}

suspend fun addMembers(ctx: Context, conv: ChatApi.Conversation, ids: List<String>): ChatApi.Conversation =
    ChatApi.addMembers(ctx, conv.id, ids).also { ChatHub.refreshConversation(it.id) }

suspend fun leaveChat(ctx: Context, conv: ChatApi.Conversation, me: String) {
    ChatApi.leave(ctx, conv.id)
    ChatHub.refreshConversations()
}

/** What a sealed text message carries: its body and who posted it. */
object SealEnvelope {
    fun json(body: String?, senders: Map<String, Any>): String =
        JSONObject().putOpt("body", body).put("senders", senderNames(senders)).toString()
}

/** What a sealed message with a file carries: body, the file and who posted it; null without a file. */
object MediaEnvelope {
    fun json(body: String, fileId: String, kind: String, senders: Map<String, Any>): String? =
        if (fileId.isBlank()) null
        else JSONObject().put("body", body).put("media", JSONObject().put("fileId", fileId).put("kind", kind))
            .put("senders", senderNames(senders)).toString()
}

private fun senderNames(senders: Map<String, Any>) =
    JSONObject().apply { senders.forEach { (id, who) -> put(id, if (who is ChatApi.Person) who.name else who.toString()) } }

/** One sticker set: its id, the image path pattern under the sticker host ("{name}" is replaced) and its stickers. */
data class StickerSet(val id: String, val pattern: String, val names: List<String>) {
    fun url(name: String) = "https://stickers.example/graphics/" + pattern.replace("{name}", name)
}

/** The sticker sets the sticker host lists (graphics/stickers/sets.json), loaded once. */
object StickerCatalog {
    @Volatile var sets: List<StickerSet>? = null
        private set

    suspend fun load(ctx: Context): List<StickerSet> = sets ?: runCatching {
        ApiClient.public(ctx, "GET", "https://stickers.example/graphics/stickers/sets.json").objects("sets").map { s ->
            val n = s.getJSONArray("names")
            StickerSet(s.getString("id"), s.getString("pattern"), List(n.length()) { n.getString(it) })
        }.filter { it.names.isNotEmpty() }
    }.getOrNull()?.takeIf { it.isNotEmpty() }?.also { sets = it } ?: FALLBACK_SETS
}

/** The back arrow of the share picker. */
object Lucide {
    val ArrowLeft: ImageVector get() = Ink.back
}

/** What the user reads for a failed call. */
object ApiException {
    class CnError(val message: String)

    /** The server's own words for a refused call; null for anything else (no network, a bug). */
    fun cn(t: Throwable): Any? = (t as? ApiClient.ApiException)?.let { CnError(it.message ?: it.code) }

    /** Tells [extra] the refusal's code and message, and gives the text to show; null when it isn't one. */
    fun friendlyError(ctx: Context, t: Throwable, extra: (String, String) -> Unit): String? {
        val e = t as? ApiClient.ApiException ?: return null
        extra(e.code, e.message.orEmpty())
        return e.message?.takeIf { it.isNotBlank() } ?: ctx.getString(app.renvatia.core.design.R.string.common_error)
    }
}

/** The device's position now: a recent last fix, else one fresh fix (up to 15 s); null without permission or fix. */
class AndroidLocationProvider(private val ctx: Context) {
    @SuppressLint("MissingPermission")
    suspend fun current(): Location? {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val providers = lm.getProviders(true)
        providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 2 * 60_000 }.maxByOrNull { it.time }?.let { return it }
        val provider = providers.firstOrNull { it == LocationManager.GPS_PROVIDER } ?: providers.firstOrNull() ?: return null
        if (Build.VERSION.SDK_INT < 30) return null
        return withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine { c -> lm.getCurrentLocation(provider, null, ctx.mainExecutor) { c.resume(it) } }
        }
    }
}

/** The app's chat senders for location: one position, or a live share that follows LiveFix until it ends. */
class AppContainer private constructor() {
    private var live: Job? = null

    suspend fun sendLocationNow(convId: String, lat: Double, lon: Double, accuracy: Float): Result<Unit> = runCatching {
        ChatHub.sendMessage(convId, JSONObject().put("kind", "location")
            .put("meta", JSONObject().put("location", JSONObject().put("lat", lat).put("lon", lon).put("accuracy", accuracy.toDouble()))))
    }

    /** Sends a live location message, then moves it with each tracked fix (at most every 30 s) until it ends. */
    suspend fun shareLiveLocationNow(convId: String, durationMs: Long, lat: Double, lon: Double, accuracy: Float): Result<Unit> = runCatching {
        val until = Instant.now().plusMillis(durationMs)
        val m = ChatApi.send(ChatHub.appContext(), convId, JSONObject().put("kind", "location").put("meta", JSONObject()
            .put("location", JSONObject().put("lat", lat).put("lon", lon).put("accuracy", accuracy.toDouble())
                .put("live", true).put("until", until.toString()))))
        ChatHub.changed(m)
        live?.cancel()
        live = chatScope.launch {
            var sent = 0L
            withTimeoutOrNull(durationMs) {
                LiveFix.fix.collect { f ->
                    if (f == null || System.currentTimeMillis() - sent < 30_000) return@collect
                    sent = System.currentTimeMillis()
                    runCatching { ChatHub.changed(ChatApi.act(ChatHub.appContext(), m.id!!, JSONObject().put("action", "locate").put("lat", f.lat).put("lon", f.lng))) }
                }
            }
        }
    }

    companion object {
        val I = AppContainer()
    }
}
