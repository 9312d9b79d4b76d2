/*
 * The bill jobs from MainActivity against the server
 * replacement: splitting a bill, a bill's detail (paid, PromptPay QR), approving a cash payment a
 * friend told of on the bill's public page, and the bill settings (my PromptPay id, friends).
 */
package app.renvatia.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.calendar.Cal.waitForShown
import app.renvatia.Jobs.waitForTag
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Drives the Bills tool through MainActivity under Robolectric at a 1280 by 1600 dp window, and
 * checks each outcome by reading the account's data back through Cal.api as well as by what the
 * screen shows. Each test makes a fresh signed-in account with Cal.account, may seed data through
 * the API, and only then calls Cal.open, so seeded bills and settings are already there when the
 * activity loads. The dinner helper seeds a two-person bill of 300 and 200, and bill reads the
 * first bill in the list. That bill is the only one in every test that reads it. end signs out
 * after each test.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1600dp")
class BillJobsTest {
    /**
     * This rule starts no activity of its own; Cal.open launches MainActivity itself, so each test
     * can seed data before the screen loads.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signing out after every test keeps the stored session in the shared Jobs.ctx from leaking
     * into the next test.
     */
    @After
    fun end() = Jobs.signOut()

    private val today = LocalDate.now()

    /**
     * Asks the server again on every call, so each read sees the latest state; index 0 is safe
     * only because the tests that call it hold a single bill.
     */
    private fun bill(): JSONObject = Cal.api("GET", "/api/bills").getJSONArray("bills").getJSONObject(0)

    /** A saved dinner of 500: Ann owes 300, Bo 200, to PromptPay 0812345678. */
    private fun dinner(): JSONObject = Cal.api("POST", "/api/bills", """{"title":"Dinner","spentOn":"$today","note":"",
        "promptpay":"0812345678","people":[{"name":"Ann","colour":"blue"},{"name":"Bo","colour":"red"}],
        "items":[{"label":"Ann","amount":300,"qty":1,"people":[0]},{"label":"Bo","amount":200,"qty":1,"people":[1]}]}""").getJSONObject("bill")

    @Test
    fun aBillIsSplitByPerson() {
        // A title is required; two people with 300 and 200 make a bill of 500.
        Cal.account()
        Cal.open(compose, group = "Money", tool = "Bills")
        // Make opens an empty bill form; the two + Person taps add rows whose fields are tagged by
        // index, bill-person-0 and bill-person-1.
        compose.button("Make").performClick()
        compose.button("+ Person").performClick()
        compose.button("+ Person").performClick()
        // Saving with no title must show the title error and keep the form open; the scroll brings
        // the save button on screen before the click.
        compose.onNodeWithTag("bill-save").performScrollTo().performClick()
        compose.waitForText("A bill needs a title")
        compose.onNodeWithTag("bill-title").performTextInput("Dinner")
        // Index tags follow the order the people were added, so bill-amount-0 belongs to the
        // person typed into bill-person-0.
        compose.onNodeWithTag("bill-person-0").performTextInput("Ann")
        compose.onNodeWithTag("bill-person-1").performTextInput("Bo")
        compose.onNodeWithTag("bill-amount-0").performTextInput("300")
        compose.onNodeWithTag("bill-amount-1").performTextInput("200")
        compose.onNodeWithTag("bill-save").performScrollTo().performClick()
        // The save finishes asynchronously, so the test polls until the list holds exactly one
        // bill, which also shows the first, title-less save created none.
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/bills").getJSONArray("bills").length() == 1 }
        val people = bill().getJSONArray("people")
        assertEquals(listOf("Ann", "Bo"), List(people.length()) { people.getJSONObject(it).getString("name") })
        // Adds every item's amount, 300 + 200 = 500, with a tolerance of 0.001 because amounts
        // come back as doubles.
        assertEquals(500.0, bill().getJSONArray("items").let { a -> (0 until a.length()).sumOf { a.getJSONObject(it).getDouble("amount") } }, 0.001)
    }

    @Test
    fun aBillIsMarkedPaidAndShowsAPromptPayQr() {
        // Open the bill, tick Ann paid; Bo's QR carries the PromptPay payload for his 200.
        Cal.account()
        // Seeded before Cal.open so the Bills list already contains it when the screen loads.
        dinner()
        Cal.open(compose, group = "Money", tool = "Bills")
        compose.waitForShown("Dinner")
        compose.button("Dinner").performClick()
        // The detail has loaded once the first person's row tag exists; tapping earlier could miss
        // the paid mark.
        compose.waitForTag("bill-person-Ann")
        // ○ is the unpaid mark on the first person's row; the wait for ✓ shows the screen took the
        // change before the server is read.
        compose.button("○").performClick()
        compose.waitForShown("✓")
        // Only index 0, the first person, must now carry a paidAt value; the second stays unpaid
        // for the QR step.
        assertTrue(!bill().getJSONArray("people").getJSONObject(0).isNull("paidAt"))
        compose.button("QR").performClick()
        // Matched as a substring because the QR payload text holds more than the amount.
        compose.waitUntilAtLeastOneExists(hasText("5406200.00", substring = true), Jobs.WAIT)
    }

    @Test
    fun aCashPaymentIsApproved() {
        // Bo says on the bill's page that he paid 200 in cash; approving it marks him paid.
        Cal.account()
        val b = dinner()
        val bo = b.getJSONArray("people").getJSONObject(1).getString("id")
        // The cash claim goes straight to the public pay endpoint by the bill's share token, with
        // no app session, as a friend would send it from the bill's page; use closes the response
        // and the assertion requires a 2xx status.
        OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build().newCall(
            Request.Builder().url("https://bills.example/api/pay/${b.getString("shareToken")}")
                .post("""{"personId":"$bo","amount":200}""".toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { assertTrue(it.isSuccessful) }
        Cal.open(compose, group = "Money", tool = "Bills")
        compose.waitForShown("Dinner")
        compose.button("Dinner").performClick()
        // Approve cash is offered because the payment posted above is still waiting for approval.
        compose.button("Approve cash").performClick()
        // Index 1 is the second person, the one the claim named; paidAt is set only after the
        // approval is saved.
        compose.waitUntil(Jobs.WAIT) { !bill().getJSONArray("people").getJSONObject(1).isNull("paidAt") }
        // The posted claim is the bill's only payment, so index 0 is that claim.
        assertEquals("approved", bill().getJSONArray("payments").getJSONObject(0).getString("status"))
    }

    @Test
    fun myPromptPayIdAndFriendsAreKept() {
        // My default PromptPay id is saved to the profile; a friend is added and renamed.
        Cal.account()
        Cal.open(compose, group = "Money", tool = "Bills")
        // The first tap opens the settings card; lastButton then picks the newest matching button,
        // the one in the card over the one on the screen.
        compose.button("Bill settings").performClick()
        compose.lastButton("Bill settings").performClick()
        // More than one editable field carries the PromptPay label, so the first is taken by
        // index.
        compose.onAllNodes(hasText("PromptPay").and(hasSetTextAction()))[0].performTextInput("0812345678")
        compose.lastButton("Save").performClick()
        // optString returns an empty string when the key is missing, so the wait keeps polling
        // until the profile holds the typed id.
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/settings/profile").getJSONObject("settings").optString("defaultPromptpay") == "0812345678" }
        compose.onNode(hasText("Friend name").and(hasSetTextAction())).performTextInput("Cat")
        compose.lastButton("Add").performClick()
        // Each friend row is tagged by name, so this tag appears only once the add has been saved
        // and listed.
        compose.waitForTag("friend-edit-Cat")
        // The tag sits on a node merged into its parent, hence the unmerged tree.
        compose.onNodeWithTag("friend-edit-Cat", useUnmergedTree = true).performClick()
        // Replacement swaps the whole field text, so the result is exactly the new name and not
        // the old name with text added.
        compose.onNode(hasText("Cat").and(hasSetTextAction())).performTextReplacement("Kat")
        compose.lastButton("Save").performClick()
        // The account's only friend is at index 0, and its name on the server must change, not
        // only on screen.
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/bill-friends").getJSONArray("friends").getJSONObject(0).getString("name") == "Kat" }
    }

    @Test
    fun mySavedPromptPayIdShowsInSettings() {
        // A default PromptPay id saved before is in the field when the settings card opens.
        Cal.account()
        // Saved through the API before launch, so the field can only show it if the card fills it
        // from the loaded settings.
        Cal.api("PATCH", "/api/settings", """{"defaultPromptpay":"0812345678"}""")
        Cal.open(compose, group = "Money", tool = "Bills")
        compose.button("Bill settings").performClick()
        compose.lastButton("Bill settings").performClick()
        // hasSetTextAction requires the number to sit in an editable field, not in some other
        // label.
        compose.waitUntilAtLeastOneExists(hasText("0812345678").and(hasSetTextAction()), Jobs.WAIT)
    }

    @Test
    fun theCameraIconOpensTheQrScanner() {
        // Tapping the camera by my PromptPay id opens the QR scanner sheet.
        Cal.account()
        Cal.open(compose, group = "Money", tool = "Bills")
        compose.button("Bill settings").performClick()
        compose.lastButton("Bill settings").performClick()
        // The camera is found by content description; Scan is then looked up as the text the
        // scanner sheet shows.
        compose.onNodeWithContentDescription("Scan QR code").performClick()
        compose.waitForText("Scan")
    }

    @Test
    fun paymentReceiversAndAutoExpensesAreSet() {
        // Two PromptPay receivers, the second made the default, the first removed; paid bills stop becoming expenses.
        Cal.account()
        // One receiver exists before launch; it must appear in the settings before the second is
        // added.
        Cal.api("POST", "/api/settings/payment-receivers", """{"promptpay":"0812345678","label":"K-Bank"}""")
        Cal.open(compose, group = "Money", tool = "Bills")
        compose.button("Bill settings").performClick()
        compose.waitForShown("K-Bank")
        // The new receiver's number goes into the first field labelled PromptPay and its label
        // into the Title field.
        compose.onAllNodes(hasText("PromptPay").and(hasSetTextAction()))[0].performTextInput("0899999999")
        compose.onNode(hasText("Title").and(hasSetTextAction())).performTextInput("SCB")
        compose.lastButton("Add").performClick()
        compose.waitForShown("Make default")
        compose.button("Make default").performClick()
        // single requires exactly one receiver marked default, and its label must be the one added
        // on screen.
        compose.waitUntil(Jobs.WAIT) { receivers().single { it.getBoolean("isDefault") }.getString("label") == "SCB" }
        // The first Remove button is clicked, and the check then requires that only the receiver
        // added on screen is left.
        compose.button("Remove").performClick()
        compose.waitUntil(Jobs.WAIT) { receivers().map { it.getString("label") } == listOf("SCB") }
        // The test takes the single toggleable node on screen to be the auto-expense switch; one
        // tap must turn autoBillExpense off on the server.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(Jobs.WAIT) { !Cal.api("GET", "/api/settings/finance-prefs").getBoolean("autoBillExpense") }
    }

    /**
     * Turns the receivers array into a list so the waits above can use single and map on it.
     */
    private fun receivers() = Cal.api("GET", "/api/settings/payment-receivers").getJSONArray("receivers").let { a -> List(a.length()) { a.getJSONObject(it) } }
}
