/*
 * The gym's jobs from MainActivity against the server
 * replacement, each reached through Calendar › today › the gym row › the Gym sheet.
 */
package app.renvatia.gym

import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal.lastButton
import app.renvatia.gym.Gym.field
import app.renvatia.gym.Gym.only
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GymJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun end() = Jobs.signOut()

    private fun workouts() = Gym.api("GET", "/api/gym/workouts").getJSONArray("workouts")

    @Test
    fun todaysRoutineStartsWithTheBodyweightGiven() {
        // Today's planned Push shows its lines; Start › 72,5 kg › Push › Start → a live workout.
        Gym.account()
        // With its defaults, Gym.open taps today's "Push" row. That row exists because Gym.account
        // planned Push on today's weekday number.
        Gym.open(compose)
        // "2×5" comes from the routine line Gym.account posts (two sets of five reps), so this
        // text changes if that routine changes.
        compose.waitForText("Barbell Bench Press 2×5")
        compose.button("▶  Start").performClick()
        // The weight is typed with a comma as the decimal mark. The assertion at the end expects
        // 72.5, so the field must read the comma as the decimal point.
        compose.field("Body weight").performTextInput("72,5")
        // The routine card is matched by its name and its exercise line together, so that a bare
        // "Push" label elsewhere on screen is not picked.
        compose.onNode(hasText("Push").and(hasText("Barbell Bench Press"))).performClick()
        compose.waitForText("Start Push?")
        compose.lastButton("Start").performClick()
        // The appearance of "Discard" is taken as the sign that the live workout is showing,
        // before the server is queried.
        compose.waitForText("Discard")
        val w = workouts().getJSONObject(0)
        // The new workout takes the routine's name and today's ISO date as its day.
        assertEquals("Push" to LocalDate.now().toString(), w.getString("name") to w.getString("day"))
        // The bodyweight is read from the single-workout endpoint and compared with a tolerance of
        // zero.
        assertEquals(72.5, Gym.api("GET", "/api/gym/workouts/${w.getString("id")}").getJSONObject("workout").getDouble("bodyweight"), 0.0)
    }

    @Test
    fun aLiveWorkoutLogsARecordRestsAndFinishes() {
        // Last week 60×5 twice; today's target is 62.5 (up); logging it is a record, the
        // rest notice runs, an exercise is added, Done finishes the workout.
        val push = Gym.account()
        // Last week's workout made 2×5 at 60 kg, so the linear rule raises the next target by 2.5
        // kg, giving 62.5. GymRulesTest shows 100 rising to 102.5 in the same way.
        Gym.finished(push, 60.0 to 5, 60.0 to 5)
        // Today's workout is created through the API and left unfinished, so the sheet offers
        // Resume instead of Start.
        Gym.api("POST", "/api/gym/workouts", """{"date":"${LocalDate.now()}","routineId":"$push"}""")
        Gym.open(compose)
        compose.waitForText("Resume")
        compose.button("Resume").performClick()
        compose.waitForText("Up to 62.5")
        // Tapping ○ logs one set at the shown target; the final check finds exactly one set, at
        // 62.5 kg. That beats last week's 60×5, so it is flagged as a record.
        compose.button("○").performClick()
        compose.waitForText("New personal record: Barbell Bench Press")
        // Robolectric's shadow NotificationManager keeps every posted notification, so the rest
        // notice can be seen without a device.
        val notices = shadowOf(Jobs.ctx.getSystemService(NotificationManager::class.java))
        compose.waitUntil(Jobs.WAIT) { notices.allNotifications.isNotEmpty() }
        compose.button("+ Add exercise").performClick()
        compose.waitForText("Plank")
        compose.lastButton("Plank").performClick()
        // Waits for the number of Plank nodes to settle at one before Done is tapped.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Plank")).fetchSemanticsNodes().size == 1 }
        compose.lastButton("Done").performClick()
        // Polls until finishedAt is no longer null on the server, because the finish reaches the
        // server after the tap returns.
        compose.waitUntil(Jobs.WAIT) { !workouts().getJSONObject(0).isNull("finishedAt") }
        val sets = workouts().getJSONObject(0).getJSONArray("sets")
        // Only the bench set was logged: the added Plank has no set, and the second bench set was
        // never tapped.
        assertEquals(1, sets.length())
        assertEquals(62.5 to true, sets.getJSONObject(0).getDouble("weightKg") to sets.getJSONObject(0).getBoolean("pr"))
    }

    @Test
    fun aNewRoutineIsPlannedOnMondaysAndADayMovedToRest() {
        // Plan › New routine "Legs" with squats (linear) › Save; Monday › Legs; tomorrow › Rest.
        Gym.account()
        // With page = "Plan", Gym.open also taps the Plan tab that sits beside a Stats tab.
        Gym.open(compose, page = "Plan")
        compose.waitForText("+ New routine")
        compose.button("+ New routine").performClick()
        compose.field("Routine name").performTextInput("Legs")
        compose.button("+ Add exercise").performClick()
        compose.waitForText("Barbell Squat")
        compose.lastButton("Barbell Squat").performClick()
        compose.lastButton("Save").performClick()
        // A local function, so that each poll below fetches the plan again instead of reusing one
        // response.
        fun plan() = Gym.api("GET", "/api/gym/plan")
        // The count of two is Push from Gym.account plus the newly saved Legs.
        compose.waitUntil(Jobs.WAIT) { plan().getJSONArray("routines").length() == 2 }
        // Waits for the Routine name field to disappear, which shows the editor has closed before
        // the week rows are tapped.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Routine name")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Legs")
        // Takes the second routine as Legs, which relies on Push being listed first.
        val legs = plan().getJSONArray("routines").getJSONObject(1)
        assertEquals("Barbell_Squat", legs.getJSONArray("items").getJSONObject(0).getString("exercise"))
        compose.lastButton("Monday").performClick()
        // only("Legs") picks the chooser row whose sole text is Legs. It avoids the Monday row,
        // which may now also show Legs.
        compose.only("Legs").performClick()
        // Week keys are ISO weekday numbers (Monday is 1, as with dayOfWeek.value in Gym.account),
        // and each value is a routine id.
        compose.waitUntil(Jobs.WAIT) { plan().getJSONObject("week").optString("1") == legs.getString("id") }
        val tomorrow = LocalDate.now().plusDays(1)
        // The short weekday name in the default locale, with any trailing dot trimmed, is one of
        // the texts on tomorrow's cell. The cell is found by that name, its day of month and what
        // is planned there.
        val short = tomorrow.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).trimEnd('.')
        // If tomorrow is a Monday its cell now shows Legs; otherwise it shows "—". Push cannot
        // show there, because it is planned on today's weekday.
        val planned = if (tomorrow.dayOfWeek.value == 1) "Legs" else "—"
        // The click is sent through the semantics action rather than a touch gesture.
        compose.onNode(hasText(short).and(hasText("${tomorrow.dayOfMonth}")).and(hasText(planned)).and(hasClickAction()))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Back to the week plan")
        compose.only("Rest").performClick()
        // A key for tomorrow's ISO date appears under moves. The next line checks that its value
        // is null, which is how the rest day is stored.
        compose.waitUntil(Jobs.WAIT) { plan().getJSONObject("moves").has(tomorrow.toString()) }
        assertTrue(plan().getJSONObject("moves").isNull(tomorrow.toString()))
    }

    @Test
    fun theLibraryImportsSearchesOpensAndMakesACustomExercise() {
        // A new library imports the free set; "squat" finds the squat, which opens with its
        // steps; a custom "Dips" (strength) joins the library.
        app.renvatia.calendar.Cal.account()
        // This account has no routine and no imported exercises. A free workout named Free gives
        // today's calendar a gym row to open.
        Gym.api("POST", "/api/gym/workouts", """{"date":"${LocalDate.now()}","name":"Free"}""")
        Gym.open(compose, row = "Free", page = "Library")
        compose.button("↓ Import the free exercise set").performClick()
        // The expected count ties the test to the number of exercises in the free set that the
        // server imports.
        compose.waitForText("Imported 14 exercises")
        // onNode fails on an action when more than one node matches, so this relies on the search
        // being the only text field on the page.
        compose.onNode(hasSetTextAction()).performTextReplacement("squat")
        // The disappearance of the bench press shows that the "squat" filter has been applied.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(hasText("Barbell Bench Press")).fetchSemanticsNodes().isEmpty() }
        compose.button("Barbell Squat").performClick()
        compose.waitForText("1. Rest the bar on your upper back.")
        compose.button("+ Custom new").performClick()
        compose.field("Name").performTextInput("Dips")
        compose.onNode(hasText("Category")).performClick()
        compose.lastButton("Strength").performClick()
        compose.lastButton("Save").performClick()
        // Polls the exercise search until it returns exactly one dips hit and that hit is flagged
        // as custom.
        compose.waitUntil(Jobs.WAIT) {
            Gym.api("GET", "/api/gym/exercises?q=dips").getJSONArray("exercises").let { it.length() == 1 && it.getJSONObject(0).getBoolean("custom") }
        }
    }

    @Test
    fun anExercisesOneRepMaxAndTheCalculator() {
        // A 100×5 bench set → 116.7 kg from 100 × 5; the calculator makes 80×10 ≈ 106.7 kg.
        Gym.finished(Gym.account(), 100.0 to 5, 90.0 to 5)
        Gym.open(compose, page = "Library")
        compose.waitForText("Barbell Bench Press")
        compose.button("Barbell Bench Press").performClick()
        // 116.7 agrees with weight × (1 + reps/30): 100 × (1 + 5/30) = 116.67. The 90×5 set gives
        // 105, so the 100×5 set is the source.
        compose.waitForText("116.7 kg")
        compose.waitForText("From 100 × 5")
        compose.field("kg").performTextInput("80")
        compose.field("Reps").performTextInput("10")
        // By the same sum, 80 × (1 + 10/30) = 106.67, shown rounded as 106.7.
        compose.waitForText("≈ 106.7 kg")
    }

    @Test
    fun historyExpandsAWorkoutAndDeletesIt() {
        // Two finished workouts; the first opens to its sets and is deleted on the server.
        val push = Gym.account()
        Gym.finished(push, 60.0 to 5)
        // Both workouts are dated a week ago by Gym.finished; only the second one's id is kept.
        val last = Gym.finished(push, 70.0 to 3)
        Gym.open(compose, page = "History")
        // Rows are matched by name plus "1 sets", since each workout holds a single set.
        val row = hasText("Push").and(hasText("1 sets", substring = true)).and(hasClickAction())
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(row).fetchSemanticsNodes().size == 2 }
        // The test expects the top row to be the second workout made: after the delete, the
        // survivor must not be last.
        compose.onAllNodes(row)[0].performClick()
        compose.waitForText("Delete")
        compose.button("Delete").performClick()
        // The first Delete opens a confirmation, and its own Delete button is the one tapped here.
        compose.lastButton("Delete").performClick()
        compose.waitUntil(Jobs.WAIT) { workouts().length() == 1 }
        assertTrue(workouts().getJSONObject(0).getString("id") != last)
    }

    @Test
    fun statsShowTotalsAndRecords() {
        // A week-old workout (100×5, 90×5) → Stats (month): 1 workout, 950 kg, the bench record.
        Gym.finished(Gym.account(), 100.0 to 5, 90.0 to 5)
        Gym.open(compose, page = "Stats")
        compose.waitForText("Records")
        // The record shown is the heavier set: 100 kg for 5 reps.
        compose.waitForText("100 kg 5×")
        // 950 is the volume 100×5 + 90×5 = 500 + 450. The week-old workout falls inside the month
        // range that Stats shows.
        compose.waitForText("950")
    }

    @Test
    fun aWeighInWithAGoalIsSavedAndCharted() {
        // Yesterday 82 kg; weigh in 81,5 with goal 78 → stored; the card shows 81.5 kg, target 78.
        Gym.account()
        // Yesterday's entry of 82 kg comes before today's weigh-in, so today's weight is expected
        // at index 1 below.
        Gym.api("PUT", "/api/gym/bodyweight", """{"date":"${LocalDate.now().minusDays(1)}","kg":82}""")
        Gym.open(compose)
        compose.waitForText("+ Weigh in")
        compose.button("+ Weigh in").performClick()
        // Replacement rather than input, so any value already in the field is overwritten.
        compose.field("Weight").performTextReplacement("81,5")
        compose.field("Goal weight").performTextReplacement("78")
        compose.lastButton("Save").performClick()
        compose.waitForText("81.5 kg")
        compose.waitForText("Target 78 kg")
        val b = Gym.api("GET", "/api/gym/bodyweight")
        // Index 1 is today's 81.5, after yesterday's 82; the goal is stored as target.
        assertEquals(81.5 to 78.0, b.getJSONArray("weights").getJSONObject(1).getDouble("kg") to b.getDouble("target"))
    }

    @Test
    fun theEffortScaleIsChosenInSettings() {
        // Settings › RPE (perceived exertion) → saved as rpe; then off → null.
        Gym.account()
        Gym.open(compose)
        compose.lastButton("Settings").performClick()
        compose.waitForText("RPE (perceived exertion)")
        compose.lastButton("RPE (perceived exertion)").performClick()
        // optString gives "" while the key is missing, so the poll waits until rpe has actually
        // been saved.
        compose.waitUntil(Jobs.WAIT) { Gym.api("GET", "/api/gym/settings").optString("effortScale") == "rpe" }
        compose.lastButton("Off").performClick()
        // isNull is true whether effortScale is absent or set to JSON null, so either form counts
        // as off.
        compose.waitUntil(Jobs.WAIT) { Gym.api("GET", "/api/gym/settings").isNull("effortScale") }
    }
}
