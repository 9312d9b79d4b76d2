/*
 * The chat jobs (CHAT-1 to CHAT-16 of the job list) from MainActivity against the server
 * replacement, with a second account (ChatPeer) on the other side of each room.
 */
package app.renvatia.chat

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.tablet.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var peer: ChatPeer? = null

    @After
    fun end() {
        peer?.close()
        Jobs.signOut()
    }

    /** Signs a new account in, befriends a peer (who may write first), opens the Chat tab and the room. */
    private fun openRoom(first: String? = null): Pair<ChatPeer, String> {
        Jobs.signIn(Jobs.account())
        val p = ChatPeer().also { peer = it }
        val room = p.befriend()
        first?.let { p.say(room, it) }
        p.connect(compose)
        ActivityScenario.launch(MainActivity::class.java)
        compose.button("Chat").performClick()
        compose.waitForText(p.name)
        compose.button(p.name).performClick()
        compose.waitForTag("composer")
        return p to room
    }

    @Test
    fun aRoomShowsItsMessagesAndSendsText() {
        val (p, room) = openRoom(first = "Hi from the peer")
        compose.waitForText("Hi from the peer")
        compose.onNodeWithTag("composer").performTextInput("Hello back")
        compose.onNodeWithContentDescription("Send").performClick()
        p.await(compose, "message") { it.getJSONObject("message").optString("body") == "Hello back" }
        // The peer typing shows the dots.
        p.send(JSONObject().put("t", "typing").put("conversationId", room))
        compose.waitForTag("typing")
    }
}
