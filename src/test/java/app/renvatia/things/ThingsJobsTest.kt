/*
 * The things jobs (THINGS-1 to THINGS-6 and THINGS-12 of the job list) from MainActivity against
 * the server replacement: the asset register and one asset's care, the portfolio, travel costs per
 * vehicle with odometer readings and tagged expenses, and the contacts.
 */
package app.renvatia.things

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.things.Things.last
import app.renvatia.things.Things.objects
import app.renvatia.things.Things.pick
import app.renvatia.things.Things.type
import app.renvatia.things.Things.waitShown
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ThingsJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    @Test
    fun anAssetIsRegisteredWithItsValue() {
        // THINGS-1: name, category, price and date → the list row with its code, the totals.
        Things.account()
        Things.openTool(compose, "Records", "Assets")
        compose.waitForText("New")
        compose.button("New").performClick()
        compose.type("Name", "Camera")
        compose.button("Computer").performClick()
        compose.type("Purchase price", "30000")
        compose.type("Purchase date", "2020-01-10")
        compose.button("Save").performClick()
        compose.waitForText("A-001 · Camera")
        val a = Things.api("GET", "/api/assets").getJSONArray("assets").objects().single()
        assertEquals("computer", a.getString("category"))
        assertEquals(30000.0, a.getDouble("purchasePrice"), 0.0)
        compose.waitForText("฿30,000")
    }

    @Test
    fun anAssetIsLookedAfter() {
        // THINGS-2: a service record, a suggested purchase accepted, a photo from the gallery, then delete.
        Things.account()
        Things.api("POST", "/api/assets", """{"name":"Bike","category":"other","purchasePrice":5000}""")
        Things.api("POST", "/api/expenses", """{"spentOn":"${java.time.LocalDate.now()}","amount":350,"note":"bike lock"}""")
        val scenario = Things.openTool(compose, "Records", "Assets")
        compose.waitForText("A-001 · Bike")
        compose.button("A-001 · Bike").performClick()
        compose.waitForText("Service")
        compose.button("+").performClick()
        compose.type("Type", "Chain")
        compose.type("Cost", "200")
        compose.button("Save").performClick()
        compose.waitShown("Chain")
        compose.last("✓").performClick()
        compose.waitUntil(Jobs.WAIT) { asset().getJSONArray("purchases").length() == 1 }
        compose.last("+ Add photo").performClick()
        compose.waitForIdle()
        scenario.pick("bike.png")
        compose.waitUntil(Jobs.WAIT) { asset().getJSONArray("images").length() == 1 }
        assertEquals(5550.0, asset().getDouble("totalCost"), 0.0)
        compose.last("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { Things.api("GET", "/api/assets").getJSONArray("assets").length() == 0 }
    }

    private fun asset() = Things.api("GET", "/api/assets").getJSONArray("assets").getJSONObject(0)
}
