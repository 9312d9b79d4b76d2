/*
 * What the things job tests share: a signed-in account, calls to the server replacement as the
 * app makes them, a Calendar tool or the GPS tab opened from MainActivity, and typing into a
 * labelled field.
 */
package app.renvatia.things

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.net.ApiClient
import app.renvatia.tablet.MainActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
object Things {
    fun account(): String = Jobs.account().also { Jobs.signIn(it) }

    fun api(method: String, path: String, body: String? = null): JSONObject =
        runBlocking { ApiClient.call(Jobs.ctx, method, path, body?.let(::JSONObject)).json() }

    fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

    /** MainActivity › [tab] (the tab's name on the shell). */
    fun open(compose: ComposeTestRule, tab: String): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            compose.waitForText("More")
            compose.button(tab).performClick()
        }

    /** MainActivity › Calendar › [group] › [tool]. */
    fun openTool(compose: ComposeTestRule, group: String, tool: String): ActivityScenario<MainActivity> =
        open(compose, "Calendar").also {
            compose.waitForText(group)
            compose.button(group).performClick()
            compose.waitForText(tool)
            compose.button(tool).performClick()
        }

    /** Answers the picker the app just opened with a small PNG named [name] from the device. */
    fun ActivityScenario<MainActivity>.pick(name: String) = onActivity { a ->
        val f = File(a.cacheDir, name).apply {
            val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val uri = FileProvider.getUriForFile(a, "app.renvatia.fileprovider", f)
        val asked = shadowOf(a).nextStartedActivityForResult
        if (asked == null) error("no picker: " + shadowOf(a).nextStartedActivity + " / " + shadowOf(a.application).nextStartedActivity)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** The last tappable node showing [text]: a sheet's over the screen's, once enabled (a busy form disables it). */
    fun ComposeTestRule.last(text: String): SemanticsNodeInteraction {
        waitUntil(Jobs.WAIT) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().lastOrNull()?.let { SemanticsProperties.Disabled !in it.config } == true }
        return onAllNodes(hasText(text) and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.also { runCatching { it.performScrollTo() } }
    }

    /** Waits for [text] shown as a text, not typed in a field. */
    fun ComposeTestRule.waitShown(text: String) =
        waitUntil(Jobs.WAIT) { onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /** Points the server's outside data (market quotes, fuel prices) at [json]; null: back to stubs/'. */
    fun outside(json: String?) {
        if (json == null) System.clearProperty("stub.outside")
        else System.setProperty("stub.outside", File.createTempFile("outside", ".json").apply { writeText(json); deleteOnExit() }.path)
    }

    /** Types [text] into the field labelled [label]. */
    fun ComposeTestRule.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).also { runCatching { it.performScrollTo() } }.performTextInput(text)
}
