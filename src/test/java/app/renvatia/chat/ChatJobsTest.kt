/*
 * The chat jobs from MainActivity against the server
 * replacement, with a second account (ChatPeer) on the other side of each room.
 */
package app.renvatia.chat

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filter
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.chat.ChatHub
import app.renvatia.music.Lib
import app.renvatia.space.Space
import app.renvatia.net.ApiClient
import app.renvatia.net.NoticeOutbox
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.CallManager
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric with an empty compose rule, so each test launches MainActivity itself
 * (start() or Lib.open) and a ChatPeer plays the other member of every room over HTTP and its own
 * socket.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * The rule launches no activity of its own; waitUntil and onNode act on whatever content the
     * launched activity sets.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Made fresh per test after the app account signs in; end() checks isInitialized so a test
     * failing before that still signs out.
     */
    private lateinit var peer: ChatPeer
    /**
     * The conversation id returned by befriend(); tests build tags such as "room-$room" and server
     * paths from it.
     */
    private lateinit var room: String
    /**
     * Kept so tests can reach the live activity through onActivity, for the WebView lookup and the
     * pending camera intent.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Closes the peer's socket before signing out, so no live link outlasts its test.
     */
    @After
    fun end() {
        if (::peer.isInitialized) peer.close()
        Jobs.signOut()
    }

    /**
     * Read again on every use; the !! fails any test that reads it before Jobs.signIn has run in
     * start().
     */
    private val me get() = RenvaTiaAuth.userId(ctx)!!

    /** A new account signed in and befriended by a peer (who may write first); the app started on Home. */
    private fun start(first: String? = null) {
        // Order matters: befriend() accepts the invite through FriendApi with Jobs.ctx, so the app
        // account must already be signed in.
        Jobs.signIn(Jobs.account())
        peer = ChatPeer()
        room = peer.befriend()
        // Posted before connect() and before launch, so the room already holds an unread message
        // when Home first shows.
        first?.let { peer.say(room, it) }
        // connect() returns only once the peer's "presence" frame arrives, so frames the app
        // causes later are not missed.
        peer.connect(compose)
        // Launched last, so the app starts with the friend room, and any first message, already on
        // the server.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun openChat() {
        compose.button("Chat").performClick()
        // The peer's name in the list shows the rooms have loaded from the server.
        compose.waitForText(peer.name)
    }

    private fun openRoom(first: String? = null) {
        start(first)
        openChat()
        compose.button(peer.name).performClick()
        // The "composer" tag marks the room screen as ready for type().
        compose.waitForTag("composer")
    }

    private fun type(text: String) {
        // Clearing first means the field holds exactly [text], whatever an earlier step left in
        // it.
        compose.onNodeWithTag("composer").performTextClearance()
        compose.onNodeWithTag("composer").performTextInput(text)
        // Results are checked on the peer's socket, not in the app's UI.
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /** The bubble showing [text] (the room list may show the same words). */
    private fun bubble(text: String) = (hasText(text) and SemanticsMatcher("a bubble") {
        // A node counts as a bubble only when its test tag starts with "bubble-"; joined with
        // hasText, this drops the room list's preview of the same words.
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("bubble-") == true
    }).let { m ->
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(m)
    }

    /** Waits for [text] while the main looper runs (the call manager works on the Main dispatcher). */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(Jobs.WAIT) {
        // Idling the main looper on each poll lets work queued on it run; without it the call
        // screen would not advance while compose waits.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With substring, part of a longer text is enough, as with "Call ended".
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** An item of the open drop-down menu (a tab may carry the same name). */
    private fun menuItem(text: String) = compose.onAllNodesWithText(text).filter(hasClickAction()).onLast().performClick()

    /** The PIN field, once the passkey state has loaded. */
    private fun pin() = (hasSetTextAction() and hasText("PIN")).let { m ->
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // hasText without substring needs an exact match, so the "Repeat PIN" field is not taken
        // and onNode finds a single node.
        compose.onNode(m)
    }

    /**
     * Grants on the application's shadow, so the app's permission checks pass before its screens
     * ask.
     */
    private fun grant(vararg permissions: String) = shadowOf(ctx as android.app.Application).grantPermissions(*permissions)

    /**
     * ChatPeer.await removes the frame it returns, so a later wait for the same type only sees
     * newer frames.
     */
    private fun fromPeer(t: String, match: (JSONObject) -> Boolean = { true }) = peer.await(compose, t, match)

    /**
     * Matches on, and returns, just the "message" object inside a "message" frame.
     */
    private fun peerGets(match: (JSONObject) -> Boolean) = fromPeer("message") { match(it.getJSONObject("message")) }.getJSONObject("message")

    @Test
    fun unreadRoomsFloatAsHeadsAndTheListArchivesAndSearches() {
        // The peer writes before the app starts, so the room is unread while Home shows.
        start(first = "Meet at noon")
        // Away from the chat tab the unread room floats as a head; a tap opens it.
        compose.waitForTag("chat-heads")
        // The first clickable child of the heads strip is taken; this account's only room is the
        // one with the peer.
        compose.onNodeWithTag("chat-heads").onChildren().filter(hasClickAction()).onFirst().performClick()
        compose.waitForText("Meet at noon")
        compose.onNodeWithContentDescription("Back").performClick()
        // Swiping the row towards the start mutes the room; a second swipe unmutes it.
        compose.onNodeWithTag("room-$room").performTouchInput { swipeLeft() }
        // Checked in ChatHub's state for this account (me), not in the UI.
        compose.waitUntil(Jobs.WAIT) { ChatHub.conversation(room)!!.me.muted }
        // Lets the first swipe settle before the row is swiped again.
        compose.waitForIdle()
        compose.onNodeWithTag("room-$room").performTouchInput { swipeLeft() }
        compose.waitUntil(Jobs.WAIT) { !ChatHub.conversation(room)!!.me.muted }
        // Swiping the row towards the end archives the room.
        compose.onNodeWithTag("room-$room").performTouchInput { swipeRight() }
        // The archive heading carries the count of archived rooms, here one.
        compose.waitForText("Archive · 1")
        assertTrue(ChatHub.conversation(room)!!.me.archived)
        // Search finds the message; its hit opens the room.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("chat-search"))).performTextInput("noon")
        compose.waitForText(peer.name)
        compose.button("Meet at noon").performClick()
        compose.waitForTag("composer")
    }

    @Test
    fun aRoomShowsItsMessagesAndSendsText() {
        openRoom(first = "Hi from the peer")
        compose.waitForText("Hi from the peer")
        type("Hello back")
        // The sent text is seen by the peer as a "message" frame with that body.
        peerGets { it.optString("body") == "Hello back" }
        // The peer typing shows the dots; their reply shows.
        peer.send(JSONObject().put("t", "typing").put("conversationId", room))
        compose.waitForTag("typing")
        peer.say(room, "See you")
        compose.waitForText("See you")
    }

    @Test
    fun aMessageIsReactedToEditedAndUnsent() {
        openRoom(first = "Pick me")
        // Long-pressing the bubble opens its actions, which include the reaction row and Edit and
        // Unsend.
        bubble("Pick me").performTouchInput { longClick() }
        compose.waitForIdle()
        compose.button("❤️").performClick()
        // Reactions are keyed by user id, so the app account's id (me) must map to the chosen
        // emoji.
        peerGets { it.getJSONObject("meta").optJSONObject("reactions")?.optString(me) == "❤️" }
        type("Tpyo")
        peerGets { it.optString("body") == "Tpyo" }
        bubble("Tpyo").performTouchInput { longClick() }
        compose.button("Edit").performClick()
        type("Typo")
        // The edited message keeps its id but comes back with a non-null editedAt.
        peerGets { it.optString("body") == "Typo" && !it.isNull("editedAt") }
        bubble("Typo").performTouchInput { longClick() }
        compose.button("Unsend").performClick()
        // Unsend asks again; the confirming button is taken as the last clickable node with that
        // text.
        compose.onAllNodesWithText("Unsend").filter(hasClickAction()).onLast().performClick()
        // An unsent message reaches the peer with unsentAt set.
        peerGets { !it.isNull("unsentAt") }
    }

    @Test
    fun aStickerIsPickedFromThePanel() {
        openRoom()
        compose.onNodeWithContentDescription("Stickers").performClick()
        compose.waitForTag("sticker-grid")
        // The sticker is found by its content description and pressed through its OnClick
        // semantics action.
        compose.onNodeWithContentDescription("love").performSemanticsAction(SemanticsActions.OnClick)
        val m = peerGets { it.optString("kind") == "sticker" }
        // The test picks no set, so "cat" is the set the panel shows when opened.
        assertEquals("cat", m.getJSONObject("meta").getJSONObject("sticker").getString("set"))
        assertEquals("love", m.getJSONObject("meta").getJSONObject("sticker").getString("name"))
    }

    @Test
    fun myLocationIsSentOnceAndShared() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = ctx.getSystemService(LocationManager::class.java)
        // A GPS fix is simulated before the room opens, so the location sheet can read it; the
        // time is set to now.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 13.7563; longitude = 100.5018; accuracy = 8f; time = System.currentTimeMillis()
        })
        openRoom()
        compose.onNodeWithContentDescription("Attachment").performClick()
        menuItem("Location")
        compose.button("Send location").performClick()
        // The one-off share is a "location" message; its lat must equal the simulated fix within
        // 1e-6.
        val once = peerGets { it.optString("kind") == "location" }.getJSONObject("meta").getJSONObject("location")
        assertEquals(13.7563, once.getDouble("lat"), 1e-6)
        compose.onNodeWithContentDescription("Attachment").performClick()
        menuItem("Location")
        // "2 hours" starts a live share, matched by meta.location.live rather than by kind.
        compose.button("2 hours").performClick()
        val live = peerGets { it.getJSONObject("meta").optJSONObject("location")?.optBoolean("live") == true }
        // Compared as strings, so the check holds only when both timestamps use the same
        // fixed-width sortable format.
        assertTrue(live.getJSONObject("meta").getJSONObject("location").getString("until") > live.getString("createdAt"))
    }

    @Test
    fun withNoLocationFixTheSheetSaysSoAndStaysUsable() {
        // Permission is granted but no fix is simulated, so no location is available.
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        openRoom()
        compose.onNodeWithContentDescription("Attachment").performClick()
        menuItem("Location")
        compose.button("Send location").performClick()
        compose.waitForText("Your location is not available")
        // Both buttons stay enabled after the failure, so the user can try again.
        compose.button("Send location").assertIsEnabled()
        compose.button("2 hours").assertIsEnabled()
    }

    @Test
    fun aVideoLinkPlaysInItsEmbeddedPlayer() {
        // The peer's first message holds a video link, which the app shows as a card headed by its
        // host in capitals.
        openRoom(first = "Watch https://www.youtube.com/watch?v=dQw4w9WgXcQ")
        compose.waitForText("YOUTUBE.COM")
        // ▶ opens the embedded player, a WebView loaded with an HTML page.
        compose.button("▶").performClick()
        compose.waitForIdle()
        var html = ""
        // The page is read from the shadow's last loadDataWithBaseURL call; onActivity runs the
        // lookup on the main thread.
        scenario.onActivity { a -> html = shadowOf(findWebView(a.window.decorView)!!).lastLoadDataWithBaseURL.data }
        // Inside HTML the query's ampersand is written as &amp;, so the expected text holds it
        // that way.
        assertTrue(html.contains("https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ?rel=0&amp;autoplay=1"))
    }

    /**
     * Depth-first search of the view tree for the first WebView; null when there is none.
     */
    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun theInfoSheetMutesNicknamesAndUnpins() {
        start()
        // Pinned through the peer's API before the room opens, so the info sheet lists it.
        val pinned = peer.say(room, "Remember this")
        peer.api("PATCH", "/api/chat/messages/${pinned.getString("id")}", JSONObject().put("action", "pin"))
        openChat()
        compose.button(peer.name).performClick()
        compose.onNodeWithContentDescription("Details").performClick()
        compose.button("Mute").performClick()
        compose.waitForText("Unmute")
        // The label flips to Unmute and ChatHub records the mute for this account.
        assertTrue(ChatHub.conversation(room)!!.me.muted)
        compose.button("Nickname").performClick()
        // The nickname field is taken as the last editable node, the dialog's own field.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Bestie")
        compose.button("OK").performClick()
        // The nickname reaches the peer as a "conversation" frame whose members JSON contains it.
        fromPeer("conversation") { c -> c.getJSONObject("conversation").getJSONArray("members").toString().contains("Bestie") }
        // The pinned message is listed and unpinned with its ✕.
        compose.waitForText("Remember this")
        compose.button("✕").performClick()
        // After ✕ the message comes back to the peer with no "pinned" key in its meta.
        peerGets { it.optString("body") == "Remember this" && !it.getJSONObject("meta").has("pinned") }
    }

    @Test
    fun aVoiceCallRingsThePeerConnectsAndEnds() {
        grant(Manifest.permission.RECORD_AUDIO)
        openRoom()
        // The app places the call; the peer learns of it as a "call.incoming" frame carrying the
        // call id.
        compose.onNodeWithContentDescription("Voice call").performClick()
        val call = fromPeer("call.incoming").getString("callId")
        // The peer acts as callee: accept, then an offer addressed to me, then one ICE candidate;
        // the app must reply with an answer.
        peer.send(JSONObject().put("t", "call.accept").put("callId", call))
        peer.send(JSONObject().put("t", "call.offer").put("callId", call).put("to", me).put("sdp", PEER_SDP))
        peer.send(JSONObject().put("t", "call.ice").put("callId", call).put("to", me).put("candidate", PEER_ICE))
        // The app's answer must contain an audio media section.
        assertTrue(fromPeer("call.answer").getString("sdp").contains("m=audio"))
        // "0:00" is the call timer's first text, shown once the call connects.
        shows("0:00")
        // More than one node may be labelled "End"; the first is pressed.
        compose.onAllNodesWithContentDescription("End").onFirst().performClick()
        // Hanging up from the app reports "completed" and posts a "call" message to the room.
        assertEquals("completed", fromPeer("call.ended").getString("result"))
        peerGets { it.optString("kind") == "call" }
    }

    @Test
    fun anIncomingCallIsAnswered() {
        grant(Manifest.permission.RECORD_AUDIO)
        openRoom()
        // The peer starts a voice call with its own id "k1"; the app must show the incoming
        // screen.
        peer.send(JSONObject().put("t", "call.start").put("callId", "k1").put("conversationId", room).put("kind", "voice"))
        shows("Incoming call")
        compose.onAllNodesWithContentDescription("Accept").onFirst().performClick()
        // Accepting sends the app's user id, and then the app sends the offer, which must carry
        // the same opus payload line as PEER_SDP.
        assertEquals(me, fromPeer("call.accepted").getString("userId"))
        assertTrue(fromPeer("call.offer").getString("sdp").contains("a=rtpmap:111 opus/48000/2"))
        peer.send(JSONObject().put("t", "call.answer").put("callId", "k1").put("to", me).put("sdp", PEER_SDP))
        peer.send(JSONObject().put("t", "call.ice").put("callId", "k1").put("to", me).put("candidate", PEER_ICE))
        shows("0:00")
        // The peer ends the call; the app's text containing "Call ended" is matched by substring.
        peer.send(JSONObject().put("t", "call.end").put("callId", "k1"))
        shows("Call ended", substring = true)
    }

    @Test
    fun aCameraShotIsSentToTheRoom() {
        openRoom()
        compose.onNodeWithContentDescription("Attachment").performClick()
        menuItem("Image")
        // Lets the Image choice start the camera intent before the activity is inspected.
        compose.waitForIdle()
        scenario.onActivity { a ->
            val shot = shadowOf(a).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
            // The app passes an output Uri; bytes are written there and RESULT_OK is delivered, as
            // a camera would.
            val uri = shot.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
            a.contentResolver.openOutputStream(uri)!!.use { it.write(JPEG) }
            shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        }
        val m = peerGets { it.optString("kind") == "image" }
        val file = m.getJSONObject("file")
        // The uploaded file's URL must point under the chat files path of the web host.
        assertTrue(file.getString("url").startsWith("https://web.example/api/chat/files/"))
    }

    @Test
    fun aSongIsSentToARoomFromItsTrackMenu() {
        // Sets up without start(), since Lib.open launches the app into the music screens instead.
        Jobs.signIn(Jobs.account())
        peer = ChatPeer()
        room = peer.befriend()
        peer.connect(compose)
        // Lib.songs makes a song titled Alpha and returns it by title; its fileId is what the chat
        // message must carry.
        val alpha = Lib.songs("Alpha" to null).getValue("Alpha")
        try {
            // Lib.close in finally undoes the music setup even when a step fails.
            Lib.open(compose)
            compose.onNodeWithTag("workspace-destination-all").performClick()
            // Text, click action and a "music-list" ancestor together exclude other nodes showing
            // "Alpha".
            val row = hasText("Alpha") and hasClickAction() and hasAnyAncestor(hasTestTag("music-list"))
            compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodes(row).onFirst().performTouchInput { longClick() }
            compose.button("Send to chat").performClick()
            compose.button("Send").performClick()
            // The audio message's file id must equal the song's fileId, so the existing file is
            // sent rather than a new upload.
            assertEquals(alpha.fileId, peerGets { it.optString("kind") == "audio" }.getJSONObject("file").getString("id"))
        } finally { Lib.close() }
    }

    @Test
    fun aPlanCardIsAnsweredAndOpensItsSpace() {
        start()
        val space = Space.create("Flat")
        val note = java.util.UUID.randomUUID().toString()
        val on = java.time.LocalDate.now().plusDays(2)
        // The app account saves a note marked as a proposal, dated two days ahead, at version 0.
        Space.send(space, """{"action":"note.save","id":"$note","version":0,"title":"Dinner","body":"","startsOn":"$on","endsOn":"$on","proposal":true}""")
        // The peer posts a "proposal" message naming that space and note, which the room shows as
        // a plan card.
        peer.api("POST", "/api/chat/conversations/$room/messages", JSONObject().put("kind", "proposal")
            .put("meta", JSONObject().put("proposal", JSONObject().put("spaceId", space).put("id", note).put("title", "Dinner"))))
        openChat()
        compose.button(peer.name).performClick()
        compose.waitForText("Maybe later")
        compose.button("Maybe later").performClick()
        // The answer is polled from the space's settings for the note until its first rsvp reads
        // "maybe".
        compose.waitUntil(Jobs.WAIT) { Space.get("?space=$space&settings=$note").getJSONArray("rsvps").optJSONObject(0)?.optString("answer") == "maybe" }
        compose.button("Shared").performClick()
        // "Shared" opens the space; "Summary" shows its screen is up.
        compose.waitForText("Summary")
    }

    @Test
    fun appNoticesShowInTheNotificationsRoom() {
        start()
        // Recorded locally; the test polls the server's conversation list until the outbox has
        // delivered the text.
        NoticeOutbox.record(ctx, "gps:today", "gps", "Tracking", "Tracking started at 07:00")
        compose.waitUntil(Jobs.WAIT) { runBlocking { ApiClient.get(ctx, "/api/chat/conversations") }.toString().contains("Tracking started") }
        openChat()
        compose.button("Notifications").performClick()
        compose.waitForText("Tracking started at 07:00")
    }

    @Test
    fun aPinGuardsTheNoticesAndBlocksAfterFiveWrongTries() {
        start()
        openChat()
        compose.button("Notifications").performClick()
        // Tapping the privacy note opens PIN setup, with a PIN and a repeat field.
        compose.onNodeWithContentDescription("These notifications are private and protected by your account PIN.").performClick()
        compose.waitForText("Repeat PIN")
        pin().performTextInput("135790")
        compose.onNode(hasSetTextAction() and hasText("Repeat PIN")).performTextInput("135790")
        compose.onNodeWithTag("notice-pin-confirm").performClick()
        // Setup is done once the "Repeat PIN" field is gone.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Repeat PIN")).fetchSemanticsNodes().isEmpty() }
        // The server now reports that a passkey exists.
        assertTrue(runBlocking { ApiClient.get(ctx, "/api/chat/passkey") }.optBoolean("exists"))
        // Back in the room, the notices wait for the PIN: five wrong tries, then it is blocked.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.button("Notifications").performClick()
        // Each of five wrong PINs shows "Wrong PIN. Try again."; the sixth try is refused even
        // though the PIN is right.
        repeat(5) {
            // Cleared before each input so tries are not appended to one another.
            pin().performTextClearance(); pin().performTextInput("246801")
            compose.onNodeWithTag("notice-pin-confirm").performClick()
            compose.waitForText("Wrong PIN. Try again.")
        }
        pin().performTextClearance(); pin().performTextInput("135790")
        compose.onNodeWithTag("notice-pin-confirm").performClick()
        compose.waitForText("Too many wrong tries. Try again later.")
    }

    @Test
    fun aFriendIsAddedByHandleAndByAPastedInvite() {
        start()
        // Extra accounts with no socket; only their api() calls are used.
        val other = ChatPeer()
        val third = ChatPeer()
        openChat()
        compose.onNodeWithContentDescription("Friends").performClick()
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextInput(other.handle)
        compose.button("Send request").performClick()
        // Sending the request leads into a room with that person, shown by the composer.
        compose.waitForTag("composer")
        // The other account sees the new conversation with status "request".
        assertTrue(other.api("GET", "/api/chat/conversations").toString().contains("\"status\":\"request\""))
        // An invite link from someone else, pasted, previewed and accepted.
        val url = third.api("POST", "/api/chat/friend-invites").getJSONObject("invitation").getString("url")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Friends").performClick()
        compose.button("QR").performClick()
        compose.onNode(hasSetTextAction() and hasText("Paste an invite link")).performTextInput(url)
        compose.button("Open invite").performClick()
        // The preview names the account that made the invite.
        compose.waitForText("Invited ${third.name}")
        compose.button("Accept").performClick()
        compose.waitForTag("composer")
        // The inviter's recipients now include the app account's id.
        assertTrue(third.api("GET", "/api/chat/recipients").toString().contains(me))
    }

    @Test
    fun aFriendIsUnfriendedAndTheirSharesGo() {
        start()
        // The app account's handle, which the peer's grant and pass calls address it by.
        val handle = runBlocking { ApiClient.get(ctx, "/api/auth/me") }.getJSONObject("user").getString("handle")
        peer.api("POST", "/api/shares/grants", JSONObject().put("targetType", "story").put("targetId", "s1").put("handle", handle))
        // I am a member of the peer's pass and invited to the peer's space: both end with the friendship.
        val pass = peer.api("POST", "/api/passes", JSONObject("""{"acceptTerms":true,"title":"P","priceThb":29,"defaultMemberGb":1}""")).getJSONObject("pass").getString("id")
        peer.api("POST", "/api/passes/$pass/members", JSONObject().put("handle", handle))
        // The peer creates a space, then invites the app account by user id.
        val space = peer.api("POST", "/api/calendar/spaces", JSONObject("""{"command":{"action":"space.create","name":"S"}}""")).getString("spaceId")
        peer.api("POST", "/api/calendar/spaces", JSONObject().put("spaceId", space).put("command", JSONObject().put("action", "invite").put("userId", me)))
        openChat()
        compose.onNodeWithContentDescription("Friends").performClick()
        // The unfriend button is tagged with the peer's id.
        compose.waitForTag("unfriend-${peer.id}")
        compose.onNodeWithTag("unfriend-${peer.id}").performClick()
        compose.onNodeWithTag("unfriend-confirm").performClick()
        // The expected count is 3, matching the share, pass membership and space invite set up
        // above.
        compose.waitForText("Unfriended 3")
        // The peer's socket gets a "gone" frame naming the shared room.
        assertEquals(room, fromPeer("gone").getString("conversationId"))
        assertEquals("[]", peer.api("GET", "/api/chat/recipients").getJSONArray("people").toString())
    }

    private companion object {
        /**
         * A minimal SDP with one audio section and one payload type, used both as the peer's offer
         * and as its answer.
         */
        const val PEER_SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n"
        val PEER_ICE: JSONObject get() = JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:9 1 udp 1 127.0.0.1 9 typ host")
        /**
         * Four bytes written to the camera's output Uri as the photo.
         */
        val JPEG = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xD9.toByte())
    }
}
