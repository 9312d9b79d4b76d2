/*
 * The chat hub: the signed-in account's chat state and its live link. It keeps the rooms
 * (conversations), the messages of the rooms that were opened, who is online and who is typing,
 * and a WebSocket to /api/chat/socket over which the server pushes new messages, room changes,
 * typing, presence and call frames (call.* frames go on to CallManager), and over which calls are
 * signalled. Messages are sent over REST; one that could not reach the server waits in a queue
 * kept per account in the secure prefs, and is sent again when the link or the network comes
 * back (resendWaiting). Refused ones stay in the room marked failed until discarded.
 */
package app.renvatia.chat

import android.content.Context
import android.net.Uri
import android.util.Base64
import app.renvatia.net.ApiClient
import app.renvatia.net.ChatApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.CallManager
import app.renvatia.ui.TabRequests
import app.renvatia.work.ChatAttachments
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

object ChatHub {
    private lateinit var app: Context
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val sending = Mutex()

    /** The account this state belongs to. */
    @Volatile private var owner: String? = null
    @Volatile private var me: ChatApi.Person? = null

    private val _conversations = MutableStateFlow<List<ChatApi.Conversation>>(emptyList())
    val conversations: StateFlow<List<ChatApi.Conversation>> = _conversations.asStateFlow()

    /** Who is online, by user id. */
    val presence = MutableStateFlow<Map<String, Boolean>>(emptyMap())

    /** Who is typing in which room: room id → user id → until (ms). */
    val typing = MutableStateFlow<Map<String, Map<String, Long>>>(emptyMap())

    /** True while the live link is open. */
    val connected = MutableStateFlow(false)

    /** The room on screen, marked read as its messages arrive. */
    @Volatile var viewing: String? = null

    private val rooms = mutableMapOf<String, MutableStateFlow<List<ChatApi.Message>>>()
    private var socket: WebSocket? = null
    /** Counts the links opened, so the callbacks of a replaced one are ignored. */
    private val link = AtomicInteger()
    /** True from the first connect until the account is forgotten: one link at a time. */
    private val linking = java.util.concurrent.atomic.AtomicBoolean(false)
    private var lastTyping = 0L

    // ── Rooms ───────────────────────────────────────────────────────────

    /** Starts the hub for the signed-in account: its rooms and the live link. Again later, it only reconnects. */
    fun start(ctx: Context) {
        app = ctx.applicationContext
        val uid = RenvaTiaAuth.userId(app) ?: return
        if (uid != owner) { forget(app); owner = uid }
        if (linking.compareAndSet(false, true)) connect(link.get())
    }

    fun appContext(): Context = app

    fun myId(): String = owner ?: (if (::app.isInitialized) RenvaTiaAuth.userId(app) else null).orEmpty()

    fun myPerson(): ChatApi.Person? = me

    fun conversation(id: String): ChatApi.Conversation? = _conversations.value.firstOrNull { it.id == id }

    suspend fun refreshConversations() {
        val (list, person) = ChatApi.conversations(app)
        if (person != null) me = person
        _conversations.value = list
        countUnread()
    }

    suspend fun refreshConversation(id: String) = upsert(ChatApi.conversation(app, id))

    /** Keeps a room's new state; the list stays newest first, a room I left goes. */
    private fun upsert(c: ChatApi.Conversation) {
        _conversations.update { all ->
            val rest = all.filter { it.id != c.id }
            if (c.me.status == "left") rest else (rest + c).sortedByDescending { instant(it.updatedAt) }
        }
        countUnread()
    }

    private fun instant(iso: String): Instant = runCatching { Instant.parse(iso) }.getOrDefault(Instant.EPOCH)

    private fun countUnread() {
        val n = _conversations.value.filter { !it.me.muted && it.me.status == "active" }.sumOf { it.me.unread }
        android.os.Handler(android.os.Looper.getMainLooper()).post { TabRequests.chatUnread.intValue = n }
    }

    /** Takes a contact request: the room becomes active. */
    suspend fun requestAccept(ctx: Context, convId: String) = upsert(ChatApi.accept(ctx, convId))

    /** Changes my settings of a room and keeps the answer. */
    suspend fun patch(convId: String, changes: JSONObject): ChatApi.Conversation =
        ChatApi.patch(app, convId, changes).also(::upsert)

    // ── Messages ────────────────────────────────────────────────────────

    private fun room(id: String) = synchronized(rooms) { rooms.getOrPut(id) { MutableStateFlow(waiting(id)) } }

    /** The loaded messages of a room, oldest first, with the ones still waiting to be sent. */
    fun messages(id: String): StateFlow<List<ChatApi.Message>> = room(id)

    /** Loads a room's latest page (which marks it read). */
    suspend fun load(id: String) {
        val page = ChatApi.messages(app, id)
        room(id).value = merge(page, waiting(id))
        conversation(id)?.let { upsert(it.copy(me = it.me.copy(unread = 0))) }
    }

    /** Loads the page before the oldest loaded message; false when there is none. */
    suspend fun older(id: String): Boolean {
        val first = room(id).value.firstOrNull { it.id != null } ?: return false
        val page = ChatApi.messages(app, id, first.id)
        room(id).update { merge(page, it) }
        return page.isNotEmpty()
    }

    private fun merge(a: List<ChatApi.Message>, b: List<ChatApi.Message>): List<ChatApi.Message> {
        val out = LinkedHashMap<String, ChatApi.Message>()
        for (m in a + b) {
            val k = m.clientId ?: m.id ?: continue
            val old = out[k]
            // a stored copy wins over a waiting one of the same message
            out[k] = if (old != null && old.id != null && m.id == null) old else m
        }
        return out.values.sortedWith(compareBy({ it.pending || it.failed }, { instant(it.createdAt) }))
    }

    private fun keep(m: ChatApi.Message) {
        val r = room(m.conversationId)
        r.update { merge(it, listOf(m)) }
    }

    /** Sends text and/or a stored file to a room as plain (not sealed) content. */
    suspend fun sendPlainText(
        convId: String, me: String, text: String? = null, media: ChatApi.Media? = null,
        senders: Map<String, Any>? = null, replyTo: String? = null,
    ) {
        val meta = JSONObject()
        senders?.let { meta.put("senders", sendersJson(it)) }
        replyTo?.let { meta.put("replyTo", it) }
        val c = JSONObject().put("kind", media?.kind ?: "text").putOpt("body", text?.takeIf { it.isNotBlank() })
            .putOpt("fileId", media?.fileId).putOpt("fileKind", media?.kind).put("meta", meta)
        if (me == myId()) sendMessage(convId, c)
    }

    /** Sends an envelope (SealEnvelope / MediaEnvelope JSON) sealed with the room's [key] (AES-GCM). */
    suspend fun sendSealedText(convId: String, key: String, me: String, envelope: String, media: ChatApi.Media? = null) {
        val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), GCMParameterSpec(128, iv))
        val sealed = Base64.encodeToString(iv + cipher.doFinal(envelope.toByteArray()), Base64.NO_WRAP)
        val c = JSONObject().put("kind", media?.kind ?: "text").putOpt("fileId", media?.fileId).putOpt("fileKind", media?.kind)
            .put("meta", JSONObject().put("sealed", sealed))
        if (me == myId()) sendMessage(convId, c)
    }

    /** The envelope a sealed message carries, opened with the room's key; null when it can't be. */
    fun open(m: ChatApi.Message, key: String?): JSONObject? = runCatching {
        val all = Base64.decode(m.meta.getString("sealed"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(key!!, Base64.NO_WRAP), "AES"), GCMParameterSpec(128, all, 0, 12))
        JSONObject(String(cipher.doFinal(all, 12, all.size - 12)))
    }.getOrNull()

    private fun sendersJson(senders: Map<String, Any>) = JSONObject().apply {
        senders.forEach { (id, who) -> put(id, if (who is ChatApi.Person) who.name else who.toString()) }
    }

    /** Shared content (files or text from another app) into a room: files are uploaded, then sent. */
    fun send(ctx: Context, conv: ChatApi.Conversation, uris: List<Uri>, text: String?) {
        if (uris.isNotEmpty()) ChatAttachments.enqueue(ctx, conv.id, uris, null)
        if (!text.isNullOrBlank()) scope.launch { sendPlainText(conv.id, myId(), text = text) }
    }

    /**
     * Queues [content] {kind, body, fileId, fileKind, meta} for a room and sends it. The room
     * shows it at once as pending; the server's copy replaces it.
     */
    suspend fun sendMessage(convId: String, content: JSONObject) {
        val body = JSONObject(content.toString())
        val clientId = body.optString("clientId").ifBlank { UUID.randomUUID().toString().also { body.put("clientId", it) } }
        val entry = JSONObject().put("conversationId", convId).put("content", body).put("at", Instant.now().toString())
        outbox { it.put(entry) }
        keep(pendingOf(entry))
        deliver(clientId)
    }

    private fun pendingOf(e: JSONObject): ChatApi.Message {
        val c = e.getJSONObject("content")
        return ChatApi.Message(null, c.getString("clientId"), e.getString("conversationId"), myId(), c.optString("kind", "text"),
            c.optString("body").takeIf { c.has("body") }, e.getString("at"), null, null, null,
            c.optJSONObject("meta") ?: JSONObject(), pending = !e.optBoolean("failed"), failed = e.optBoolean("failed"))
    }

    /** Sends one waiting message; a refusal marks it failed, a lost network leaves it waiting. */
    private suspend fun deliver(clientId: String) = sending.withLock {
        val e = outboxList().firstOrNull { it.getJSONObject("content").optString("clientId") == clientId } ?: return@withLock
        try {
            val m = ChatApi.send(app, e.getString("conversationId"), e.getJSONObject("content"))
            drop(clientId)
            keep(m)
        } catch (x: ApiClient.ApiException) {
            mark(clientId, true)
            keep(pendingOf(e.put("failed", true)))
        } catch (x: java.io.IOException) {
            // offline: it waits for resendWaiting
        }
    }

    /** Sends the chat messages that waited for the network, in the order they were written. */
    fun resendWaiting() {
        if (!::app.isInitialized || owner == null) return
        scope.launch { outboxList().filter { !it.optBoolean("failed") }.forEach { deliver(it.getJSONObject("content").getString("clientId")) } }
    }

    /** Tries a failed message again. */
    suspend fun retry(m: ChatApi.Message) {
        val id = m.clientId ?: return
        mark(id, false)
        keep(m.copy(failed = false, pending = true))
        deliver(id)
    }

    /** Drops a message that failed or still waits. */
    fun discard(m: ChatApi.Message) {
        m.clientId?.let(::drop)
        val r = room(m.conversationId)
        r.update { all -> all.filter { it.id != null || it.clientId != m.clientId } }
    }

    /** Takes [changed] (an edit, reaction, pin, unsend) into the room. */
    fun changed(m: ChatApi.Message) = keep(m)

    /** Removes a message I deleted for me. */
    fun hidden(m: ChatApi.Message) {
        val r = room(m.conversationId)
        r.update { all -> all.filter { it.id != m.id } }
    }

    private fun outboxKey() = "chat-outbox:${myId()}"
    private fun outboxList(): List<JSONObject> = synchronized(this) {
        val a = JSONArray(RenvaTiaAuth.appSecurityPrefs(app).getString(outboxKey(), "[]") ?: "[]")
        (0 until a.length()).map { a.getJSONObject(it) }
    }
    private fun outbox(change: (JSONArray) -> Unit) = synchronized(this) {
        val a = JSONArray(outboxList())
        change(a)
        RenvaTiaAuth.appSecurityPrefs(app).edit().putString(outboxKey(), a.toString()).apply()
    }
    private fun mark(clientId: String, failed: Boolean) = outbox { a ->
        for (i in 0 until a.length()) a.getJSONObject(i).takeIf { it.getJSONObject("content").optString("clientId") == clientId }?.put("failed", failed)
    }
    private fun drop(clientId: String) = synchronized(this) {
        val keep = outboxList().filter { it.getJSONObject("content").optString("clientId") != clientId }
        RenvaTiaAuth.appSecurityPrefs(app).edit().putString(outboxKey(), JSONArray(keep).toString()).apply()
    }
    private fun waiting(id: String): List<ChatApi.Message> =
        if (!::app.isInitialized || owner == null) emptyList()
        else outboxList().filter { it.getString("conversationId") == id }.map(::pendingOf)

    // ── The live link ───────────────────────────────────────────────────

    /** Sends a call signalling frame over the live link. */
    fun signal(frame: JSONObject) {
        socket?.send(frame.toString())
    }

    /** Tells the room's other members that I am typing (at most every 3 s). */
    fun typing(convId: String) {
        val now = System.currentTimeMillis()
        if (now - lastTyping < 3_000) return
        lastTyping = now
        socket?.send(JSONObject().put("t", "typing").put("conversationId", convId).toString())
    }

    private fun connect(n: Int) {
        val uid = owner ?: return
        scope.launch {
            val ws = ChatApi.socket(app, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (link.get() != n) return webSocket.cancel()
                    connected.value = true
                    scope.launch { runCatching { refreshConversations() } }
                    resendWaiting()
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (link.get() == n) runCatching { frame(JSONObject(text)) }
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(n, uid, null)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(n, uid, response)
            })
            if (ws == null) linking.set(false)
            if (link.get() == n && owner == uid) socket = ws else ws?.cancel()
        }
    }

    /** The link dropped: try again after a pause while the same account is signed in. */
    private fun lost(n: Int, uid: String, response: Response?) {
        if (!link.compareAndSet(n, n + 1)) return
        connected.value = false
        socket = null
        scope.launch {
            if (response?.code == 401) RenvaTiaAuth.refreshForce(app)
            delay(2_000)
            if (link.get() == n + 1 && owner == uid && RenvaTiaAuth.userId(app) == uid) connect(n + 1)
        }
    }

    private fun frame(f: JSONObject) {
        val t = f.optString("t")
        when {
            t.startsWith("call.") -> CallManager.handle(app, f)
            t == "message" -> {
                val m = ChatApi.message(f.getJSONObject("message"))
                keep(m)
                if (m.conversationId == viewing && m.senderId != myId())
                    scope.launch { runCatching { ApiClient.post(app, "/api/chat/conversations/${m.conversationId}/read") } }
            }
            t == "conversation" -> {
                val c = ChatApi.conversation(f.getJSONObject("conversation"))
                upsert(if (c.id == viewing) c.copy(me = c.me.copy(unread = 0)) else c)
            }
            t == "gone" -> {
                _conversations.update { all -> all.filter { it.id != f.optString("conversationId") } }
                countUnread()
            }
            t == "typing" -> {
                val room = f.getString("conversationId")
                val until = System.currentTimeMillis() + 5_000
                typing.value = typing.value + (room to ((typing.value[room] ?: emptyMap()) + (f.getString("userId") to until)))
            }
            t == "presence" -> {
                val all = f.optJSONArray("online")
                presence.value = if (all != null) (0 until all.length()).associate { all.getString(it) to true }
                else presence.value + (f.getString("userId") to f.optBoolean("online"))
            }
        }
    }

    /** Drops the signed-out account's chat state and closes its link. */
    fun forget(ctx: Context) {
        link.incrementAndGet()
        linking.set(false)
        socket?.close(1000, null)
        socket = null
        owner = null
        me = null
        connected.value = false
        _conversations.value = emptyList()
        presence.value = emptyMap()
        typing.value = emptyMap()
        synchronized(rooms) { rooms.clear() }
        android.os.Handler(android.os.Looper.getMainLooper()).post { TabRequests.chatUnread.intValue = 0 }
    }
}
