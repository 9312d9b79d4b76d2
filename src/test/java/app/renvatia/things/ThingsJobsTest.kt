/*
 * The things jobs from MainActivity against
 * the server replacement: the asset register and one asset's care, the portfolio, travel costs per
 * vehicle with odometer readings and tagged expenses, and the contacts.
 */
package app.renvatia.things

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.things.Things.last
import app.renvatia.things.Things.objects
import app.renvatia.things.Things.pick
import app.renvatia.things.Things.type
import app.renvatia.things.Things.waitShown
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ThingsJobsTest {
    /**
     * The rule is empty: MainActivity only starts inside Things.open, so each test can seed data
     * by API before the first screen loads.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() {
        // stub.outside is a JVM system property and outlives a single test, so the quote file set
        // in aHoldingIsTradedAndValued must be cleared here or later tests would read it.
        Things.outside(null)
        Jobs.signOut()
    }

    /**
     * JUnit makes a new instance per test, so this is read once per test; it becomes the spentOn
     * of seeded expenses and part of the entry label "$today  —".
     */
    private val today = LocalDate.now()

    @Test
    fun anAssetIsRegisteredWithItsValue() {
        // Name, category, price and date → the list row with its code, the totals.
        Things.account()
        // Calendar › Records › Assets, with the list loaded from the account's empty register.
        Things.openTool(compose, "Records", "Assets")
        compose.waitForText("New")
        compose.button("New").performClick()
        compose.type("Name", "Camera")
        compose.button("Computer").performClick()
        compose.type("Purchase price", "30000")
        compose.type("Purchase date", "2020-01-10")
        compose.button("Save").performClick()
        // A-001 is the code the first asset of an account gets; the row joins code and name with "
        // · ".
        compose.waitForText("A-001 · Camera")
        val a = Things.api("GET", "/api/assets").getJSONArray("assets").objects().single()
        assertEquals("computer", a.getString("category"))
        assertEquals(30000.0, a.getDouble("purchasePrice"), 0.0)
        // The totals show the price with the baht sign and a thousands separator.
        compose.waitForText("฿30,000")
    }

    @Test
    fun anAssetIsLookedAfter() {
        // A service record, a suggested purchase accepted, a photo from the gallery, then delete.
        Things.account()
        Things.api("POST", "/api/assets", """{"name":"Bike","category":"other","purchasePrice":5000}""")
        Things.api("POST", "/api/expenses", """{"spentOn":"$today","amount":350,"note":"bike lock"}""")
        val scenario = Things.openTool(compose, "Records", "Assets")
        compose.waitForText("A-001 · Bike")
        compose.button("A-001 · Bike").performClick()
        compose.waitForText("Service")
        // "+" next to the Service heading opens the service record form.
        compose.button("+").performClick()
        compose.type("Type", "Chain")
        compose.type("Cost", "200")
        compose.button("Save").performClick()
        // waitShown ignores text fields, so this waits for the saved record row rather than the
        // "Chain" still typed in the Type field.
        compose.waitShown("Chain")
        // last() takes the last enabled ✓, so it waits while the form is busy and hits the
        // suggestion row.
        compose.last("✓").performClick()
        compose.waitUntil(Jobs.WAIT) { asset().getJSONArray("purchases").length() == 1 }
        compose.last("+ Add photo").performClick()
        // Lets the click start the picker intent; otherwise pick finds no started activity and
        // fails with "no picker".
        compose.waitForIdle()
        scenario.pick("bike.png")
        compose.waitUntil(Jobs.WAIT) { asset().getJSONArray("images").length() == 1 }
        // 5000 purchase price + 200 service cost + 350 accepted expense = 5550.
        assertEquals(5550.0, asset().getDouble("totalCost"), 0.0)
        compose.last("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/assets").getJSONArray("assets").length() == 0 }
    }

    /**
     * Tests here hold one asset, so index 0 is it; read fresh on each call so polling sees
     * updates.
     */
    private fun asset() = Things.api("GET", "/api/assets").getJSONArray("assets").getJSONObject(0)

    @Test
    fun aHoldingIsTradedAndValued() {
        // A holding, a buy of 10 at 150 with a 10 fee; the market's 200 → value and gain; delete.
        Things.outside("""{"rates":{"THB":1},"quotes":[{"symbol":"SET50","currency":"THB","closes":[190,200]}]}""")
        Things.account()
        Things.openTool(compose, "Money", "Portfolio")
        compose.waitForText("New")
        compose.button("New").performClick()
        compose.type("Name", "Index fund")
        compose.type("Symbol", "SET50")
        // last() picks the sheet's Save over any Save on the screen beneath.
        compose.last("Save").performClick()
        compose.waitShown("Index fund · SET50")
        compose.button("Index fund · SET50").performClick()
        compose.type("Units", "10")
        compose.type("Price", "150")
        compose.type("Fee", "10")
        compose.last("Save").performClick()
        // The trade row reads side, units and price: "buy 10 × ฿150".
        compose.waitShown("buy 10 × ฿150")
        val h = Things.api("GET", "/api/holdings").getJSONArray("holdings").getJSONObject(0)
        // The fee goes into the cost: (10 × 150 + 10) / 10 = 151.
        assertEquals(151.0, h.getDouble("avgCost"), 1e-9)
        // Market value: 10 units × the last close 200 = ฿2,000.
        compose.waitShown("฿2,000")
        // Gain: 2,000 − 1,510 paid = +฿490.
        compose.waitShown("+฿490")
        compose.last("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/holdings").getJSONArray("holdings").length() == 0 }
    }

    @Test
    fun aVehicleIsAddedAndTakenInUse() {
        // GPS › Mine › Travel: a new vehicle, then picked as the one in use.
        Things.account()
        // "Location" is the shell's name for the GPS tab.
        Things.open(compose, "Location")
        compose.waitForText("Mine")
        compose.button("Mine").performClick()
        compose.waitForText("Travel")
        compose.last("Travel").performClick()
        compose.waitForText("No vehicles")
        // The add button has no text, only the content description "Add".
        compose.onNode(hasContentDescription("Add")).performClick()
        compose.type("Name", "Wave")
        // The kind chip "Car" is checked as the stored kind "car" below.
        compose.last("Car").performClick()
        compose.last("Save").performClick()
        compose.waitShown("Wave")
        val v = Things.api("GET", "/api/vehicles").getJSONArray("vehicles").objects().single()
        assertEquals("car", v.getString("kind"))
        compose.button("Wave").performClick()   // the in-use chips come before the cards
        // The in-use vehicle is reported by assetId, which must equal the vehicle's own id.
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/vehicles/current").optJSONObject("current")?.optString("assetId") == v.getString("id") }
    }

    @Test
    fun anOdometerReadingIsAddedThenDeleted() {
        // A vehicle's odometer update → the reading in its detail; delete it there.
        Things.account()
        // Created by API; the id is kept to poll the vehicle's readings.
        val id = Things.api("POST", "/api/vehicles", """{"name":"Wave","kind":"motorcycle","fuelGrade":"gsh95"}""").getString("id")
        openCosts()
        compose.waitShown("Wave")
        compose.last("Update odometer").performClick()
        compose.type("Odometer reading", "12000")
        compose.last("Save").performClick()
        // Polls the server because the sheet closes before the reading is stored.
        compose.waitUntil(Jobs.WAIT) { readings(id).length() == 1 }
        // Tapping the vehicle's card opens its detail, where readings are listed.
        compose.last("Wave").performClick()
        compose.waitShown("12,000 km")
        // onNode needs exactly one node described "Delete" in the detail.
        compose.onNode(hasContentDescription("Delete")).performClick()
        compose.waitUntil(Jobs.WAIT) { readings(id).length() == 0 }
    }

    @Test
    fun aFuelExpenseIsTaggedToAVehicle() {
        // An untagged fuel expense tagged to the vehicle; the entry's odometer, litres and full tank.
        Things.account()
        // Each account has a fuel category; single fails if there is none or more than one.
        val fuel = Things.api("GET", "/api/expense-categories").getJSONArray("categories").objects().single { it.getString("slug") == "fuel" }
        val id = Things.api("POST", "/api/vehicles", """{"name":"Wave","kind":"motorcycle","fuelGrade":"gsh95"}""").getString("id")
        // A fuel expense with no tag is what the Travel screen counts as untagged.
        val ex = Things.api("POST", "/api/expenses", """{"spentOn":"$today","amount":300,"note":"PTT","categoryId":"${fuel.getString("id")}"}""")
            .getJSONObject("expense").getString("id")
        openCosts()
        compose.waitShown("1 untagged")
        // Tapping the vehicle on the untagged row tags the expense to it.
        compose.last("Wave").performClick()
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("1 untagged")).fetchSemanticsNodes().isEmpty() }
        compose.waitShown("฿300")   // this month's costs
        // The second tap on Wave opens the vehicle's detail with its entries.
        compose.last("Wave").performClick()
        compose.waitShown("$today  —")
        compose.last("$today  —").performClick()
        compose.type("Odometer", "12345")
        compose.type("Litres", "8.5")
        compose.onAllNodes(isToggleable()).onLast().performClick()   // full tank
        compose.last("Save").performClick()
        // optDouble gives NaN while litres is missing, so the wait only ends once 8.5 is stored.
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/expenses/$ex/vehicle").getJSONObject("tag").optDouble("litres") == 8.5 }
        val tag = Things.api("GET", "/api/expenses/$ex/vehicle").getJSONObject("tag")
        assertEquals(id, tag.getString("assetId"))
        assertTrue(tag.getBoolean("fullTank"))
    }

    @Test
    fun aContactIsKeptSearchedAndCalled() {
        // A new contact with a phone and a place → the list; search; call; delete.
        Things.account()
        // A second contact, so the search below can be seen filtering it out.
        Things.api("POST", "/api/contacts", """{"name":"Anong"}""")
        val scenario = Things.openTool(compose, "Records", "Contacts")
        compose.waitForText("New")
        compose.button("New").performClick()
        compose.type("Name", "Somchai")
        compose.type("Phone 1", "0812345678")
        // The location is typed as "lat,lng".
        compose.type("Location", "13.75,100.5")
        compose.last("Save").performClick()
        compose.waitShown("Somchai")
        // The first text field on the contacts list is the search box.
        compose.field(0).performTextInput("som")
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Anong")).fetchSemanticsNodes().isEmpty() }
        // The row's first mark: call.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText("Somchai"))), useUnmergedTree = true)
            .onFirst().performClick()
        // The call button starts an intent with a tel: URI of the first phone.
        scenario.onActivity { assertEquals("tel:0812345678", shadowOf(it.application).nextStartedActivity.dataString) }
        compose.button("Somchai").performClick()
        compose.last("Delete").performClick()
        // One contact left means only Somchai was deleted and Anong remains.
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/contacts").getJSONArray("contacts").length() == 1 }
    }

    /**
     * The same path as aVehicleIsAddedAndTakenInUse: Location › Mine › Travel.
     */
    private fun openCosts() {
        Things.open(compose, "Location")
        compose.waitForText("Mine")
        compose.button("Mine").performClick()
        compose.waitForText("Travel")
        compose.last("Travel").performClick()
    }

    /**
     * The vehicle's detail lists its odometer readings under "readings".
     */
    private fun readings(id: String) = Things.api("GET", "/api/vehicles/$id").getJSONArray("readings")
}
