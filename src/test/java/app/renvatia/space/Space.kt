/*
 * What the shared spaces' tests share: commands sent to a space as the app sends them, reads of the
 * space endpoints, and Calendar › Shared opened from MainActivity.
 */
package app.renvatia.space

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal
import app.renvatia.net.ApiClient
import app.renvatia.net.SharedCalendarApi
import app.renvatia.net.SharedFinanceApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
object Space {
    /** Sends [command] to [space] (null: a new space); the reply. */
    fun send(space: String?, command: String, op: String = java.util.UUID.randomUUID().toString()): JSONObject =
        runBlocking { SharedCalendarApi.send(Jobs.ctx, SharedCalendarApi.envelope(space, JSONObject(command), op)) }

    /** Sends a finance [command] to [space] as the app does (its own Idempotency-Key). */
    fun finance(space: String, command: String): Any = runBlocking {
        SharedFinanceApi.send(Jobs.ctx, SharedCalendarApi.envelope(space, JSONObject(command)), java.util.UUID.randomUUID().toString())
    }

    /** The space's bills of this month. */
    fun bills(space: String) = get("/finance?space=$space&month=${java.time.YearMonth.now()}&kind=bill").getJSONArray("bills")

    fun get(path: String): JSONObject = runBlocking { ApiClient.call(Jobs.ctx, "GET", "/api/calendar/spaces$path", null).json() }

    /** A new space named [name] of the signed-in account: its id. */
    fun create(name: String, kind: String = "group"): String =
        send(null, """{"action":"space.create","name":"$name","kind":"$kind"}""").getString("spaceId")

    /** Invites [handle] to [space] with [role]. */
    fun invite(space: String, handle: String, role: String = "editor") {
        val who = get("/friend?handle=$handle").getJSONObject("person").getString("userId")
        send(space, """{"action":"invite","userId":"$who","role":"$role"}""")
    }

    /** Taps the control showing [text] once it can be tapped (a busy form disables its buttons). */
    fun ComposeTestRule.tap(text: String) {
        waitUntilAtLeastOneExists(hasText(text) and hasClickAction() and isEnabled(), Jobs.WAIT)
        button(text).performClick()
    }

    /** MainActivity › Calendar › Shared; with [space], that space › [tool]. */
    fun open(compose: ComposeTestRule, space: String? = null, tool: String? = null) {
        Cal.open(compose)
        compose.tap("Shared")
        compose.waitForText("Add group")
        // The members are in once their faces ("User n") show in the header: new bills and tasks take them.
        if (space != null) { compose.tap(space); compose.waitForText("Summary"); compose.waitForText("U") }
        if (tool != null) compose.tap(tool)
    }
}
