/*
 * The rules the things jobs rest on, through the app's own API calls against the server
 * replacement: a vehicle's km/L, segments, costs and service due from its readings and tagged
 * fills; the untagged list and today's travel; an asset's value, sale gain, suggestions, purchases
 * and loan; a holding's average cost, selling and market value; what contacts refuse; a pass's
 * price split, members, items and listing; the marketplace; the fields and upload tags of the app.
 */
package app.renvatia.things

import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.gps.GpsJobsTest
import app.renvatia.net.ApiClient
import app.renvatia.net.MarketplaceApi
import app.renvatia.net.PassApi
import app.renvatia.net.ThingsApi
import app.renvatia.net.VehicleApi
import app.renvatia.things.Things.objects
import app.renvatia.ui.assetDues
import app.renvatia.ui.decimalText
import app.renvatia.ui.wholeText
import app.renvatia.work.linkUpload
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThingsRulesTest {
    @After
    fun end() {
        // Clears the injected outside data; a system property would otherwise carry over to the
        // next test in the same JVM.
        Things.outside(null)
        Jobs.signOut()
    }

    private val today = LocalDate.now()

    /**
     * Returns the status of an ApiClient.ApiException, or null when the call succeeds or fails
     * another way, so an assertEquals on a status fails in both those cases.
     */
    private fun status(call: suspend () -> Unit): Int? =
        (runCatching { runBlocking { call() } }.exceptionOrNull() as? ApiClient.ApiException)?.status

    /**
     * The category's id for its slug; single fails when none or several match.
     */
    private fun category(slug: String) =
        Things.api("GET", "/api/expense-categories").getJSONArray("categories").objects().single { it.getString("slug") == slug }.getString("id")

    /**
     * org.json's put with a null value removes the key, so a null category or note is left out of
     * the body; returns the new expense's id.
     */
    private fun expense(day: LocalDate, amount: Double, cat: String? = null, note: String? = null): String =
        Things.api("POST", "/api/expenses", org.json.JSONObject().put("spentOn", day.toString()).put("amount", amount)
            .put("categoryId", cat).put("note", note).toString()).getJSONObject("expense").getString("id")

    @Test
    fun aVehiclesFiguresComeFromItsFullTanksReadingsAndServices() = runBlocking {
        // Fuel grade gsh95 costs 40 a litre today; no rates or quotes are needed.
        Things.outside("""{"rates":{},"quotes":[],"ptt":[{"id":"gsh95","closes":[40.0]}]}""")
        Things.account()
        val fuel = category("fuel")
        // Created by name; the next line expects its slug to be "service".
        Things.api("POST", "/api/expense-categories", """{"name":"Service"}""")
        val service = category("service")
        val v = VehicleApi.create(ctx, "Wave", null, null, "motorcycle", "gsh95", 4.0, 1000.0, listOf("wave"))
        // Service is due every 3000 km.
        VehicleApi.saveProfile(ctx, v, "motorcycle", "gsh95", 4.0, listOf("wave"), false, serviceKm = 3000)
        // Full tank at 1000 km, then 200 km on 4 L, then 300 km on 5 L (partial fill in between).
        val d = today.minusDays(3)
        // The first full tank only sets the start at 1000 km; its 2.5 L were used before the
        // segment.
        VehicleApi.setTag(ctx, expense(d, 100.0, fuel), v, 1000.0, 2.5, true)
        VehicleApi.setTag(ctx, expense(d.plusDays(1), 80.0, fuel), v, null, 2.0, false)
        // Closes the segment: 500 km on 2 + 7 = 9 L, so 500 / 9 ≈ 55.56 km/L.
        VehicleApi.setTag(ctx, expense(d.plusDays(2), 120.0, fuel), v, 1500.0, 7.0, true)
        // A service cost tagged with no odometer or litres.
        VehicleApi.setTag(ctx, expense(d.plusDays(2), 200.0, service), v)
        val detail = VehicleApi.detail(ctx, v)
        assertEquals(500.0 / 9.0, detail.stats.kmPerL!!, 1e-9)
        assertEquals("full-tank", detail.stats.method)
        assertEquals(500.0, detail.stats.km, 0.0)
        assertEquals(500.0 / 500.0, detail.stats.costPerKm!!, 1e-9)   // (100+80+120+200) / 500 km
        // Each segment is mapped back to its start and end by adding its km to 1000.
        assertEquals(listOf(1000.0 to 1500.0), detail.stats.segments.map { 1000.0 to 1000.0 + it.km })
        // The service entry comes first, then the three fills.
        assertEquals(listOf("service", "fuel", "fuel", "fuel"), detail.entries.map { it.kind })
        // The service was at 1500 km, every 3000 km: 3000 to go.
        val s = VehicleApi.overview(ctx).vehicles.single().service!!
        assertEquals(0.0 to 3000.0, s.kmSince to s.dueInKm)
        // A fill without litres is estimated at the day's price of its grade.
        val noLitres = expense(today, 80.0, fuel)
        VehicleApi.setTag(ctx, noLitres, v)
        // 80 ฿ at 40 ฿/L gives an estimate of 2 L.
        assertEquals(2.0, VehicleApi.detail(ctx, v).entries.first { it.id == noLitres }.estLitres!!, 1e-9)
        assertEquals(40.0, VehicleApi.price(ctx, "gsh95", today.toString())!!, 0.0)
        // No price is stubbed for e85, so there is none.
        assertNull(VehicleApi.price(ctx, "e85", today.toString()))
        // Tagging to an unknown vehicle id is refused as not found.
        assertEquals(404, status { VehicleApi.setTag(ctx, noLitres, "nothing") })
        // A negative odometer reading is refused.
        assertEquals(400, status { VehicleApi.addReading(ctx, v, -1.0) })
    }

    @Test
    fun untaggedCostsAndTodaysTravelFollowTheVehicleInUse() = runBlocking {
        Things.outside("""{"rates":{},"quotes":[],"ptt":[{"id":"gsh95","closes":[40.0]}]}""")
        Things.account()
        val fuel = category("fuel")
        val food = category("food")
        // A vehicle with no efficiency, odometer or tags given.
        val v = VehicleApi.create(ctx, "Wave", null, null, "motorcycle", "gsh95", null, null, null)
        // Ninety days old: too old to be listed as untagged.
        val old = expense(today.minusDays(90), 50.0, fuel)
        val open = expense(today, 60.0, fuel)
        expense(today, 60.0, food)
        // Only recent cost expenses with no tag yet; "none" on purpose leaves the list too.
        assertEquals(listOf(open), VehicleApi.overview(ctx).untagged.map { it.id })
        // A null vehicle is the "none" tag, which also takes the expense off the list.
        VehicleApi.setTag(ctx, open, null)
        assertTrue(VehicleApi.overview(ctx).untagged.isEmpty())
        // The old expense was never tagged, so it has no tag at all, while the open one has a tag
        // without an asset.
        assertNull(VehicleApi.tag(ctx, old))
        assertNull(VehicleApi.tag(ctx, open)!!.assetId)
        // Fixes 0.001° of latitude apart (111 m) before and after the vehicle is taken in use, at 20 km/L.
        VehicleApi.setTag(ctx, expense(today, 40.0, fuel), v, 1000.0, 1.0, true)
        VehicleApi.setTag(ctx, expense(today, 40.0, fuel), v, 1020.0, 1.0, true)
        val now = Instant.now()
        GpsJobsTest.upload(listOf(GpsJobsTest.point(now.minusSeconds(20), 0), GpsJobsTest.point(now.minusSeconds(10), 1)))
        // No vehicle is in use yet, so today's travel has no figures.
        assertNull(VehicleApi.overview(ctx).todayTravel)
        VehicleApi.switchTo(ctx, v)
        Thread.sleep(1100)   // fixes are stamped to the second
        GpsJobsTest.upload(listOf(GpsJobsTest.point(Instant.now(), 2)))
        val t = VehicleApi.overview(ctx).todayTravel!!
        // Exactly one 0.001° step, 0.1112 km, is counted.
        assertEquals(0.1112, t.km, 0.001)
        // Cost = km / 20 km/L × 40 ฿/L.
        assertEquals(t.km / 20 * 40, t.cost!!, 1e-6)
    }

    @Test
    fun anAssetsValueSaleSuggestionsPurchasesAndLoan() = runBlocking {
        Things.account()
        val bought = today.minusYears(2).toString()
        val a = ThingsApi.saveAsset(ctx, null, "Laptop", "computer", 40000.0, bought, null, null, null, null, null, null, null, null, null, null, null, listOf("work"), null, null)
        // 12 % a year by its category: 40000 × 0.88² after two years (give or take a leap day).
        assertEquals(40000 * 0.88 * 0.88, a.currentValue, 20.0)
        // Set because no rate was given and the category's rate applies.
        assertTrue(a.depreciationAuto)
        // The warranty runs one year from the purchase date.
        assertEquals(LocalDate.parse(bought).plusYears(1).toString(), a.warrantyUntil)
        val charger = Things.api("POST", "/api/assets/${a.id}/accessories", """{"name":"Charger","cost":900}""").getJSONObject("accessory").getString("id")
        val bag = expense(today, 1200.0, note = "laptop bag")
        val cable = expense(today, 300.0, note = "charger cable")
        val sugg = ThingsApi.assets(ctx).single().suggestions.associate { it.expense.id to it.accessoryId }
        // The bag matches no accessory; the "charger cable" note is matched to the Charger.
        assertEquals(mapOf(bag to null, cable to charger), sugg)
        ThingsApi.linkPurchase(ctx, a.id, cable, charger)
        val linked = ThingsApi.assets(ctx).single()
        assertEquals(listOf(cable to charger), linked.purchases.map { it.expense.id to it.accessoryId })
        assertEquals(listOf(bag), linked.suggestions.map { it.expense.id })
        // 40000 price + 900 accessory + 300 linked cable; the unaccepted bag is not counted.
        assertEquals(40000.0 + 900 + 300, linked.totalCost, 0.0)
        assertEquals(404, status { ThingsApi.unlinkPurchase(ctx, a.id, cable, "other") })   // not linked to that accessory
        // Sold at 30000 against a book value of about 30976: a loss.
        val sold = ThingsApi.saveAsset(ctx, a.id, "Laptop", "computer", 40000.0, bought, null, null, null, null, null, null, null, null, null, null, null, null, null, today.toString() to 30000.0)
        // 30000 against about 30976 is a loss, and a sold asset adds nothing monthly.
        assertTrue(sold.saleGain!! < 0 && sold.monthlyTotal == 0.0)
        val debt = Things.api("POST", "/api/debts", """{"name":"Loan","amount":1500,"dueDate":5}""").getJSONObject("debt").getString("id")
        // take(7) turns the date into the payment's yyyy-MM month.
        Things.api("POST", "/api/debts/$debt/payment", """{"month":"${today.toString().take(7)}"}""")
        ThingsApi.setLoan(ctx, a.id, debt)
        val loan = ThingsApi.assets(ctx).single().loan!!
        // The loan's monthly amount, one payment made, and 1 × 1500 paid.
        assertEquals(Triple(1500.0, 1, 1500.0), Triple(loan.monthly, loan.paidCount, loan.paidTotal))
        Things.api("PUT", "/api/debts/$debt", """{"name":"Loan","amount":1500,"dueDate":5,"status":"closed"}""")
        assertEquals(today.toString(), ThingsApi.assets(ctx).single().loan!!.closedOn)
        ThingsApi.setLoan(ctx, a.id, null)
        // Clearing the loan also sets loanNone.
        assertTrue(ThingsApi.assets(ctx).single().let { it.loan == null && it.loanNone })
        // A blank name is refused.
        assertEquals(400, status { ThingsApi.saveAsset(ctx, null, " ", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null) })
        // A negative price is refused.
        assertEquals(400, status { ThingsApi.saveAsset(ctx, a.id, "Laptop", null, -1.0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null) })
    }

    @Test
    fun aVehicleAssetIsAVehicleUntilDeleted() = runBlocking {
        Things.account()
        // The named kind "car" makes the asset a vehicle as well.
        val a = ThingsApi.saveAsset(ctx, null, "Jazz", "vehicles", 500000.0, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, kind = "car")
        assertEquals(listOf("Jazz" to "car"), VehicleApi.overview(ctx).vehicles.map { it.name to it.kind })
        VehicleApi.addReading(ctx, a.id, 20000.0)
        // The asset and the vehicle share the id, so the reading shows as the asset's odometer.
        assertEquals(20000.0, ThingsApi.assets(ctx).single().currentOdometer!!, 0.0)
        ThingsApi.deleteAsset(ctx, a.id)
        assertTrue(VehicleApi.overview(ctx).vehicles.isEmpty())
    }

    @Test
    fun aHoldingsCostUnitsAndValueFollowItsTrades() = runBlocking {
        // One USD is 36 THB; AAPL closes at 100, then 110 USD.
        Things.outside("""{"rates":{"USD":1.0,"THB":36.0},"quotes":[{"symbol":"AAPL","currency":"USD","closes":[100,110]}],"ptt":[]}""")
        Things.account()
        // The symbol is lower case; the lastPrice check below shows it matched to the AAPL quote.
        ThingsApi.addHolding(ctx, "Apple", "stock", "aapl", "THB", null)
        val h = ThingsApi.holdings(ctx).single()
        // Ten units at 3000 with a 100 fee.
        ThingsApi.trade(ctx, h.id, "2025-01-02T10:00:00+07:00", "buy", 10.0, 3000.0, 100.0, null)
        ThingsApi.trade(ctx, h.id, "2025-02-02T10:00:00+07:00", "buy", 10.0, 3400.0, null, null)
        ThingsApi.trade(ctx, h.id, "2025-03-02T10:00:00+07:00", "sell", 5.0, 4000.0, null, null)
        val after = ThingsApi.holdings(ctx).single()
        assertEquals(15.0, after.units, 1e-9)
        assertEquals(3205.0, after.avgCost, 1e-9)      // (30000 + 100 + 34000) / 20, the sale at that cost
        // The last close 110 USD × 36 = 3960 ฿.
        assertEquals(110.0 * 36.0, after.lastPrice!!, 1e-9)
        // Selling 16 when 15 are held is refused.
        assertEquals(400, status { ThingsApi.trade(ctx, h.id, "2025-04-01", "sell", 16.0, 1.0, null, null) })
        ThingsApi.trade(ctx, h.id, "2025-04-01", "sell", 15.0, 4000.0, null, null)
        // Selling every unit closes the holding on the trade's date.
        assertEquals("2025-04-01", ThingsApi.holdings(ctx).single().closedAt)
        assertEquals(400, status { ThingsApi.addHolding(ctx, "Gold", "gold", null, "baht", null) })
        ThingsApi.deleteHolding(ctx, h.id)
        // Trades of a deleted holding are not found.
        assertEquals(404, status { ThingsApi.trades(ctx, h.id) })
    }

    @Test
    fun aContactsFieldsAreChecked() = runBlocking {
        Things.account()
        val c = ThingsApi.saveContact(ctx, null, "Nok", null, null, null, "1990-05-01", listOf("081", " ", "082", "083", "084"), "13.7,100.5", null)
        assertEquals(listOf("081", "082"), c.phones)   // three slots; a blank one goes as none
        // An email with no @ is refused.
        assertEquals(400, status { ThingsApi.saveContact(ctx, c.id, "Nok", null, null, "nok.mail", null, emptyList(), null, null) })
        // A birthday not in yyyy-MM-dd is refused.
        assertEquals(400, status { ThingsApi.saveContact(ctx, c.id, "Nok", null, null, null, "01/05/1990", emptyList(), null, null) })
        // A location that is not "lat,lng" is refused.
        assertEquals(400, status { ThingsApi.saveContact(ctx, c.id, "Nok", null, null, null, null, emptyList(), "Bangkok", null) })
        ThingsApi.setContactPhoto(ctx, c.id, "fi9")
        // A file id becomes a thumbnail URL.
        assertEquals("/api/files/fi9?size=thumb", ThingsApi.contacts(ctx).single().photoUrl)
        // An upload tagged contact-photo:<id> replaces the contact's photo.
        linkUpload(ctx, "contact-photo:${c.id}", "fi10")
        assertEquals("/api/files/fi10?size=thumb", ThingsApi.contacts(ctx).single().photoUrl)
    }

    @Test
    fun aPassesPriceMembersItemsAndListing() = runBlocking {
        // The buyer's handle is made first; Things.account then signs in as the pass owner.
        val buyer = Jobs.account()
        Things.account()
        val q = PassApi.quote(ctx, 50, 99)
        // For a 99 ฿ price (9900 satang): fee 3.65 % = 361.35 → 361, reserve 2500, creator the
        // rest, 7039.
        assertEquals(Triple(361L, 2500L, 9900L - 361 - 2500), Triple(q.feeSatang, q.reserveSatang, q.creatorSatang))
        assertTrue(q.funded)
        assertFalse(PassApi.quote(ctx, 100, 29).funded)
        assertEquals(26, PassApi.quote(ctx, 50, 29).minimumPriceThb)   // 25 ฿ / (1 − 3.65 %)
        val p = PassApi.create(ctx, "Road songs", null, 99, 20, emptyList())
        assertEquals(404, status { PassApi.addMember(ctx, p.id, "nobody-here") })
        // A leading @ in the handle is accepted; the member gets 5 GB.
        assertEquals(listOf(buyer to 5), PassApi.addMember(ctx, p.id, "@$buyer", 5).map { it.handle to it.gbLimit })
        // Adding the same member again is a conflict.
        assertEquals(409, status { PassApi.addMember(ctx, p.id, buyer) })
        val end = PassApi.members(ctx, p.id).single().periodEnd
        val extended = PassApi.updateMember(ctx, p.id, buyer, extend = true).single().periodEnd
        // Extending moves the member's period end 30 days on.
        assertEquals(30, java.time.Duration.between(java.time.Instant.parse(end), java.time.Instant.parse(extended)).toDays())
        // Nothing to offer yet: the review turns the listing down; a stale revision is refused.
        MarketplaceApi.publish(ctx, p.id, "Road songs", "For the road", "music", 0)
        val draft = MarketplaceApi.draft(ctx, p.id)!!
        assertEquals("rejected", draft.status)
        assertEquals(409, status { MarketplaceApi.publish(ctx, p.id, "Road songs", "", "music", 0) })
        PassApi.addItems(ctx, p.id, "movie", listOf("mv-missing"))
        // mv-missing is not in the library, so no item is added.
        assertTrue(PassApi.items(ctx, p.id).isEmpty())   // pins only count for items of my library
        PassApi.updateMember(ctx, p.id, buyer, revoke = true)
        assertFalse(PassApi.members(ctx, p.id).single().active)
        Jobs.signOut()
        Jobs.signIn(buyer)
        assertTrue(PassApi.list(ctx).second.isEmpty())   // revoked: not among the joined
        // The buyer does not own the pass, so its members are not found.
        assertEquals(404, status { PassApi.members(ctx, p.id) })
        assertTrue(MarketplaceApi.list(ctx, "", "", null).items.none { it.id == p.id })
    }

    @Test
    fun theAppsFieldsAndDues() {
        // wholeText keeps only the digits.
        assertEquals("12345", wholeText("12,34a5"))
        // decimalText drops the comma and the letter and keeps the dot.
        assertEquals("12.345", decimalText("12,3.4a5"))
        val a = ThingsApi.Asset(
            "a", "A-001", "Bike", null, null, 0.0, null, null, null, null, "active", 0.0, null, 0.0,
            listOf(ThingsApi.Maintenance("m", "Oil", null, 0.0, null, null, "2025-01-20")), emptyList(), emptyList(),
            warrantyUntil = "2025-01-05",
        )
        // Seen from 2025-01-10: the warranty (⛨) ended 5 days ago, oil is due in 10; dates read
        // dd/MM/yyyy, earliest first.
        assertEquals(listOf("⛨ · 05/01/2025" to -5L, "Oil · 20/01/2025" to 10L), assetDues(a, LocalDate.parse("2025-01-10")))
    }
}
