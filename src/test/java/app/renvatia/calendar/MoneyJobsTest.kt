/*
 * The calendar's money jobs from MainActivity against the server
 * replacement: recording, editing and deleting expenses (also queued offline), the month's figures
 * and daily budget, categories and stores, recurring bills and the month's payments.
 */
package app.renvatia.calendar

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.calendar.Cal.waitForShown
import app.renvatia.Jobs.waitForTag
import app.renvatia.net.WriteOutbox
import androidx.core.content.FileProvider
import app.renvatia.work.Uploads
import java.io.File
import java.time.LocalDate
import kotlin.random.Random
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives Money › Expenses and Money › Debts through MainActivity with a fresh signed-in account
 * per test. Each test seeds data through Cal.api, or straight into WriteOutbox or Uploads, before
 * or after Cal.open, and then checks what the server holds through Cal.api. The expenses helper
 * reads only the current month, so seeded expenses use today's date. Saves, outbox replay and
 * uploads finish asynchronously, so the checks poll with waitUntil rather than reading once.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MoneyJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signing out after each test keeps the next one from starting with this account's session.
     */
    @After
    fun end() = Jobs.signOut()

    private val today = LocalDate.now()

    /**
     * The month is passed as a YearMonth string such as 2025-03; the JSON array is turned into a
     * list for size, single and map.
     */
    private fun expenses(): List<JSONObject> = Cal.api("GET", "/api/expenses?month=${YearMonth.from(today)}")
        .getJSONArray("expenses").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun quickTextBecomesExpensesAfterTheDuplicateQuestion() {
        // "coffee 60, bread 35" is guessed into two lines; 60 was already spent today, so the save asks first.
        Cal.account()
        // An earlier coffee of 60 today makes the quick entry's coffee 60 look like a repeat,
        // which triggers the duplicate question.
        Cal.api("POST", "/api/expenses", """{"spentOn":"$today","amount":60,"note":"coffee"}""")
        Cal.open(compose, group = "Money", tool = "Expenses")
        compose.button("Add expense").performClick()
        compose.waitForTag("expense-quick-input")
        compose.onNodeWithTag("expense-quick-input").performTextInput("coffee 60, bread 35")
        // Fill splits the quick text into lines; a tag for amount index 1 shows that two lines
        // were made.
        compose.onNodeWithTag("expense-quick-fill").performClick()
        compose.waitForTag("expense-amount-1")
        compose.onNodeWithTag("expense-save").performClick()
        compose.waitForText("Saved already?")
        // lastButton picks the Save in the duplicate dialog over the form's own save.
        compose.lastButton("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { expenses().size == 3 }
        // Sorted by note so the order the server returns does not matter: the seeded coffee plus
        // the two new lines.
        assertEquals(listOf("bread" to 35.0, "coffee" to 60.0, "coffee" to 60.0),
            expenses().map { it.getString("note") to it.getDouble("amount") }.sortedBy { it.first })
    }

    @Test
    fun anExpenseIsEditedThenDeleted() {
        // Tap the row, change the amount, save; then delete it after the confirm.
        Cal.account()
        Cal.api("POST", "/api/expenses", """{"spentOn":"$today","amount":120,"note":"taxi"}""")
        Cal.open(compose, group = "Money", tool = "Expenses")
        compose.waitForShown("taxi")
        compose.button("taxi").performClick()
        compose.waitForTag("expense-amount-0")
        // Replacement swaps the whole amount, 120 for 150, rather than adding digits to it.
        compose.onNodeWithTag("expense-amount-0").performTextReplacement("150")
        compose.onNodeWithTag("expense-save").performClick()
        compose.waitUntil(Jobs.WAIT) { expenses().single().getDouble("amount") == 150.0 }
        // The form must close, with its save tag gone, before the row is tapped again to reopen
        // it.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasTestTag("expense-save")).fetchSemanticsNodes().isEmpty() }
        compose.button("taxi").performClick()
        compose.waitUntilAtLeastOneExists(hasContentDescription("Delete").and(hasClickAction()), Jobs.WAIT)
        // The first clickable Delete icon opens a confirmation, and the Delete button after it
        // carries out the delete.
        compose.onAllNodes(hasContentDescription("Delete").and(hasClickAction()))[0].performClick()
        compose.button("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { expenses().isEmpty() }
    }

    @Test
    fun aQueuedExpenseShowsPendingUntilSent() {
        // Offline: a create queued while the server was unreachable is listed as pending, then sent.
        Cal.account()
        // Queued without being sent, this stands for a create made while the server could not be
        // reached; the key and the body share the client id c1.
        WriteOutbox.add(Jobs.ctx, "expense:c1", "POST", "/api/expenses",
            JSONObject("""{"spentOn":"$today","amount":42,"note":"market","clientId":"c1"}"""))
        Cal.open(compose, group = "Money", tool = "Expenses")
        // The list must show the queued expense as pending before anything reaches the server.
        compose.waitUntilAtLeastOneExists(hasText("Waiting to send", substring = true), Jobs.WAIT)
        // Replaying the outbox sends the queued create; the pending label then goes and the server
        // holds exactly that one expense.
        runBlocking { WriteOutbox.replay(Jobs.ctx) }
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Waiting to send", substring = true)).fetchSemanticsNodes().isEmpty() }
        assertEquals("market", expenses().single().getString("note"))
    }

    @Test
    fun theDailyBudgetSortsTheDays() {
        // 1200 spent today against a budget of 500 is a day over; a budget of 2000 makes it a day under.
        Cal.account()
        // The budget is set before launch so the screen opens with it.
        Cal.api("PATCH", "/api/settings/profile", """{"dailyBudget":500}""")
        Cal.api("POST", "/api/expenses", """{"spentOn":"$today","amount":1200,"note":"tv"}""")
        Cal.open(compose, group = "Money", tool = "Expenses")
        // 1200 spent against a budget of 500 counts today as one day over.
        compose.waitForText("Over count: 1")
        // The editable field showing 500 is taken to be the budget; at 2000 the same 1200 becomes
        // a day under.
        compose.onNode(hasSetTextAction().and(hasText("500"))).performTextReplacement("2000")
        compose.waitForText("Under count: 1")
        // The new budget must also be saved to the profile, not only shown.
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/settings/profile").getJSONObject("settings").optInt("dailyBudget") == 2000 }
    }

    @Test
    fun categoriesAndStoresAreManaged() {
        // Add a category and rename it; add a store and find it by name.
        Cal.account()
        Cal.open(compose, group = "Money", tool = "Expenses")
        compose.button("Categories").performClick()
        // + New opens a form whose name is the second editable field; lastButton picks that form's
        // Add.
        compose.button("+ New").performClick()
        compose.field(1).performTextInput("Pets")
        compose.lastButton("Add").performClick()
        compose.waitForShown("Pets")
        // The newest Edit button is the one for the category just added.
        compose.lastButton("Edit").performClick()
        compose.waitUntilAtLeastOneExists(hasSetTextAction().and(hasText("Pets")), Jobs.WAIT)
        compose.onNode(hasSetTextAction().and(hasText("Pets"))).performTextReplacement("Dogs")
        compose.button("Save name").performClick()
        compose.waitUntil(Jobs.WAIT) {
            // The categories array is searched as text for the quoted name, so Dogs must appear as
            // an exact string value.
            Cal.api("GET", "/api/expense-categories").getJSONArray("categories").toString().contains("\"Dogs\"")
        }
    }

    @Test
    fun storesAreAddedAndFound() {
        Cal.account()
        // One store exists before launch and a second is added on screen, giving two in all.
        Cal.api("POST", "/api/expense-stores", """{"name":"Corner shop"}""")
        Cal.open(compose, group = "Money", tool = "Expenses")
        compose.button("Stores").performClick()
        compose.waitForText("Corner shop")
        compose.field(0).performTextInput("Lotus")
        compose.button("+").performClick()
        compose.waitForShown("Lotus")
        // The second field searches the stores; lot matches one of the two, shown as 1 / 2.
        compose.field(1).performTextInput("lot")
        compose.waitForText("1 / 2 · Stores")
        // The managed list must hold both stores, the seeded one and the one added.
        assertEquals(2, Cal.api("GET", "/api/expense-stores?managed=1").getJSONArray("stores").length())
    }

    @Test
    fun aBillIsAddedAndItsMonthPaid() {
        // Add a fixed bill due on the 5th; tapping this month marks it paid, tapping again undoes it.
        Cal.account()
        Cal.open(compose, group = "Money", tool = "Debts")
        compose.button("Add bill").performClick()
        // The bill's name, amount and due day go into fields 0, 2 and 3; field 1 is left empty.
        compose.field(0).performTextInput("Internet")
        compose.field(2).performTextInput("590")
        compose.field(3).performTextInput("5")
        compose.button("Save").performClick()
        compose.waitForShown("Internet")
        val m = YearMonth.from(today)
        // Each month of the bill's row is a button labelled with its number, so this taps the
        // current month.
        compose.button("${m.monthValue}").performClick()
        compose.waitForText("✓")
        val paid = Cal.api("GET", "/api/debts?year=${m.year}").getJSONArray("payments")
        // The payment is recorded for this month, such as 2025-03, at the bill's amount of 590.
        assertEquals(m.toString() to 590.0, paid.getJSONObject(0).getString("month") to paid.getJSONObject(0).getDouble("amount"))
        // Tapping ✓ again undoes the payment, so the year's payments list becomes empty.
        compose.button("✓").performClick()
        compose.waitUntil(Jobs.WAIT) { Cal.api("GET", "/api/debts?year=${m.year}").getJSONArray("payments").length() == 0 }
    }

    @Test
    fun theMonthsPaymentsAddUp() {
        // A paid bill of 1000 and an unpaid one of 500 this month; the month's summary shows both sums.
        Cal.account()
        val m = YearMonth.from(today)
        // Rent of 1000 due on the 1st is paid for this month below, while Water of 500 due on the
        // 28th stays unpaid.
        val rent = Cal.api("POST", "/api/debts", """{"name":"Rent","dueDate":1,"category":"debt","isFlexible":false,"amount":1000}""")
        Cal.api("POST", "/api/debts", """{"name":"Water","dueDate":28,"category":"utilities","isFlexible":false,"amount":500}""")
        Cal.api("POST", "/api/debts/${rent.getJSONObject("debt").getString("id")}/payment", """{"month":"$m"}""")
        Cal.open(compose, group = "Money", tool = "Debts")
        compose.waitForShown("Water")
        // The summary row's cells carry no text: the one under this month.
        val cells = compose.onAllNodes(hasClickAction().and(!hasText("", substring = true)).and(!hasContentDescription("", substring = true)))
        // Every text contains the empty string, so the filter keeps only clickable nodes with no
        // text and no description, and the last 12 of them are the months. With 40 such nodes and
        // March, the index is 40 - 12 + 3 - 1 = 30.
        cells[cells.fetchSemanticsNodes().size - 12 + m.monthValue - 1].performClick()
        // 1/2 means one of the month's two bills is paid.
        compose.waitForShown("Debts · 1/2")
        compose.waitForShown("Debts · paid")
        compose.waitForShown("฿1,000")
        compose.waitForShown("฿500")
    }

    @Test
    fun aPhotoQueuedForAnExpenseIsAttachedOnceUploaded() {
        // Photos: a picked photo, queued for the saved expense, is attached when its upload ends.
        Cal.account()
        val id = Cal.api("POST", "/api/expenses", """{"spentOn":"$today","amount":80,"note":"lunch"}""").getJSONObject("expense").getString("id")
        // A file of 2000 random bytes in the cache folder stands as the picked photo.
        val f = File(Jobs.ctx.cacheDir, "receipt.jpg").apply { writeBytes(Random.nextBytes(2000)) }
        // The file is shared through the app's FileProvider authority, and the last argument names
        // the expense this upload belongs to.
        runBlocking { Uploads.enqueue(Jobs.ctx, listOf(FileProvider.getUriForFile(Jobs.ctx, "app.renvatia.fileprovider", f)), "expenses", "expense-photo:$id") }
        // An explicit wait of 30000 ms covers the upload, after which the expense must list
        // exactly one photo.
        compose.waitUntil(30_000) { expenses().single().getJSONArray("photos").length() == 1 }
        Cal.open(compose, group = "Money", tool = "Expenses")
        compose.waitForShown("lunch")
        compose.button("lunch").performClick()
        // Reopening the expense must show the attached photo as the first saved photo.
        compose.waitForTag("expense-photo-saved-0")
    }
}
