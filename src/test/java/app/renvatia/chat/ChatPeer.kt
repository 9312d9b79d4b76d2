/*
 * The other side of a chat test: a second account driven the way its own client would be, outside
 * the app under test: signed in over HTTP, calling the chat endpoints with its token, and holding
 * its own live link (WebSocket) whose frames the test waits for. While it waits, the app's main
 * looper runs, since what the app does on its Main dispatcher (calls) runs there.
 */
package app.renvatia.chat

import androidx.compose.ui.test.junit4.ComposeTestRule
import app.renvatia.Jobs
import android.os.Looper
import app.renvatia.net.FriendApi
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class ChatPeer(val handle: String = Jobs.account()) {
    private val client = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()
    private val token: String
    val id: String
    val name: String
    private val frames = CopyOnWriteArrayList<JSONObject>()
    private var ws: WebSocket? = null

    init {
        val r = http("POST", "https://api.service.example/v1/auth/login", JSONObject().put("login", handle).put("password", Jobs.PASSWORD), false)
        token = r.getString("accessToken")
        id = r.getJSONObject("user").getString("userId")
        name = r.getJSONObject("user").getString("displayName")
    }

    private fun http(method: String, url: String, body: JSONObject?, auth: Boolean = true): JSONObject {
        val req = Request.Builder().url(url).method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (auth) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).execute().use {
            val text = it.body?.string().orEmpty()
            check(it.isSuccessful) { "$method $url: ${it.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    fun api(method: String, path: String, body: JSONObject? = null) = http(method, "https://web.example$path", body ?: if (method == "GET") null else JSONObject())

    /** Becomes friends with the signed-in app account through an invite link; the room's id. */
    fun befriend(): String {
        val url = api("POST", "/api/chat/friend-invites").getJSONObject("invitation").getString("url")
        return runBlocking { FriendApi.accept(Jobs.ctx, FriendApi.invitationTarget(url)!!) }
    }

    fun say(room: String, body: String): JSONObject =
        api("POST", "/api/chat/conversations/$room/messages", JSONObject().put("kind", "text").put("body", body)).getJSONObject("message")

    fun connect(compose: ComposeTestRule): ChatPeer {
        ws = client.newWebSocket(Request.Builder().url("https://web.example/api/chat/socket").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { frames += JSONObject().put("t", "failure").put("error", t.toString()) }
            })
        await(compose, "presence")
        return this
    }

    fun send(frame: JSONObject) { ws!!.send(frame.toString()) }

    /** Waits (running the app's main thread meanwhile) for a frame of type [t] that [match]es, and takes it. */
    fun await(compose: ComposeTestRule, t: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var got: JSONObject? = null
        compose.waitUntil(Jobs.WAIT) {
            shadowOf(Looper.getMainLooper()).idle()
            check(frames.none { it.optString("t") == "failure" }) { frames.first { it.optString("t") == "failure" }.toString() }
            got = frames.firstOrNull { it.optString("t") == t && match(it) }
            got != null
        }
        frames.remove(got)
        return got!!
    }

    fun close() { ws?.close(1000, null) }
}
