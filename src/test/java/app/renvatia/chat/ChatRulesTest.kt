/*
 * The rules the chat jobs rest on: the send queue (a message waits while the server can't be
 * reached and goes when it can; a refused one is marked failed until tried again or discarded),
 * what the server lets each side of a room do, and which links count as friend invitations.
 */
package app.renvatia.chat

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.ApiClient
import app.renvatia.net.ChatApi
import app.renvatia.net.FriendApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @After
    fun end() = Jobs.signOut()

    /** The status a call was refused with; 0 when it went through. */
    private fun refused(block: () -> Unit): Int = when (val e = runCatching(block).exceptionOrNull()) {
        null -> 0
        is ApiClient.ApiException -> e.status
        else -> Regex(": (\\d{3}) ").find(e.message.orEmpty())?.groupValues?.get(1)?.toInt() ?: -1
    }

    @Test
    fun aMessageWaitsOfflineAndARefusedOneFailsUntilDiscarded() {
        Jobs.signIn(Jobs.account())
        val peer = ChatPeer()
        val room = peer.befriend()
        ChatHub.start(ctx)
        val port = System.getProperty("https.proxyPort")
        // No server: the message waits in the queue, shown as pending.
        System.setProperty("https.proxyPort", "9")
        ApiClient.dropConnections()
        try {
            runBlocking { ChatHub.sendPlainText(room, ChatHub.myId(), text = "while away") }
        } finally {
            System.setProperty("https.proxyPort", port)
        }
        assertTrue(ChatHub.messages(room).value.single().pending)
        ChatHub.resendWaiting()
        waitFor { peer.api("GET", "/api/chat/conversations/$room/messages").toString().contains("while away") }
        waitFor { ChatHub.messages(room).value.single().id != null }
        // The notifications room takes no messages: refused, failed, still failed when tried again, then discarded.
        val notices = runBlocking { ChatApi.conversations(ctx) }.first.first { it.kind == "notifications" }.id
        runBlocking { ChatHub.sendPlainText(notices, ChatHub.myId(), text = "nope") }
        val failed = ChatHub.messages(notices).value.single()
        assertTrue(failed.failed)
        runBlocking { ChatHub.retry(failed) }
        assertTrue(ChatHub.messages(notices).value.single().failed)
        ChatHub.discard(ChatHub.messages(notices).value.single())
        assertTrue(ChatHub.messages(notices).value.isEmpty())
        ChatHub.resendWaiting()
        assertTrue(ChatHub.messages(notices).value.isEmpty())
        peer.close()
    }

    @Test
    fun theServerKeepsEachSideToItsOwnPart() {
        Jobs.signIn(Jobs.account())
        val a = ChatPeer()
        val b = ChatPeer()
        // A request room: the asked side can't write until it accepts.
        val room = a.api("POST", "/api/chat/friends/request", JSONObject().put("handle", b.handle)).getJSONObject("conversation").getString("id")
        assertEquals(403, refused { b.say(room, "hi") })
        b.api("POST", "/api/chat/conversations/$room/accept")
        val m = b.say(room, "hi")
        // Only the writer edits or unsends; anyone in the room reacts.
        assertEquals(403, refused { a.api("PATCH", "/api/chat/messages/${m.getString("id")}", JSONObject().put("action", "edit").put("body", "x")) })
        assertEquals(403, refused { a.api("PATCH", "/api/chat/messages/${m.getString("id")}", JSONObject().put("action", "unsend")) })
        a.api("PATCH", "/api/chat/messages/${m.getString("id")}", JSONObject().put("action", "react").put("emoji", "👍"))
        // An invitation is used once; a revoked one is not valid.
        val inv = a.api("POST", "/api/chat/friend-invites").getJSONObject("invitation")
        val t = FriendApi.invitationTarget(inv.getString("url"))!!
        val body = JSONObject().put("handle", t.handle).put("token", t.token)
        runBlocking { FriendApi.accept(ctx, t) }
        assertEquals(404, refused { runBlocking { FriendApi.preview(ctx, t) } })
        val again = a.api("POST", "/api/chat/friend-invites").getJSONObject("invitation")
        a.api("DELETE", "/api/chat/friend-invites/${again.getString("id")}")
        assertEquals(404, refused { b.api("POST", "/api/chat/friend-invites/accept", body.put("token", FriendApi.invitationTarget(again.getString("url"))!!.token)) })
        // A notice with the same key replaces the earlier one.
        runBlocking {
            ApiClient.post(ctx, "/api/chat/notices", JSONObject().put("key", "w1").put("type", "gym").put("title", "Workout").put("text", "started"))
            ApiClient.post(ctx, "/api/chat/notices", JSONObject().put("key", "w1").put("type", "gym").put("title", "Workout").put("text", "done"))
        }
        val notices = runBlocking { ChatApi.conversations(ctx) }.first.first { it.kind == "notifications" }
        assertEquals(listOf("done"), runBlocking { ChatApi.messages(ctx, notices.id) }.map { it.body })
    }

    @Test
    fun onlyTheAppsOwnInviteLinksCount() {
        val token = "A".repeat(43)
        assertNotNull(FriendApi.invitationTarget("https://app-host.example/mira_k/friends/invite/$token"))
        assertNull(FriendApi.invitationTarget("http://app-host.example/mira_k/friends/invite/$token"))
        assertNull(FriendApi.invitationTarget("https://app-host.example:8443/mira_k/friends/invite/$token"))
        assertNull(FriendApi.invitationTarget("https://evil.example/mira_k/friends/invite/$token"))
        assertNull(FriendApi.invitationTarget("https://app-host.example/mira_k/friends/invite/${token.drop(1)}"))
        assertNull(FriendApi.invitationTarget("https://app-host.example/Mi/friends/invite/$token"))
    }

    private fun waitFor(check: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!check()) {
            check(System.currentTimeMillis() < until) { "condition not met in 10 s" }
            Thread.sleep(100)
        }
    }
}
