/*
 * What the gym's job tests share: an account with the free exercise set and a routine planned on
 * today's weekday, finished workouts made as the app makes them, and the Gym sheet opened from
 * MainActivity through the Calendar's day list (its gym row).
 */
package app.renvatia.gym

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import app.renvatia.Jobs.button
import app.renvatia.Jobs.waitForText
import app.renvatia.calendar.Cal
import java.time.LocalDate
import org.json.JSONObject

@OptIn(ExperimentalTestApi::class)
object Gym {
    const val BENCH = "Barbell_Bench_Press"

    fun api(method: String, path: String, body: String? = null): JSONObject = Cal.api(method, path, body)

    /** A signed-in account with the free set imported and "Push" (bench press, 2×5, linear) planned today: its id. */
    fun account(): String {
        Cal.account()
        api("POST", "/api/gym/exercises/import", """{"count":100}""")
        val id = api("POST", "/api/gym/routines", """{"name":"Push","color":"#0E7C66","rule":"linear",
            "items":[{"exercise":"$BENCH","sets":2,"repsMin":5,"repsMax":5,"restSec":60}]}""").getJSONObject("routine").getString("id")
        api("PUT", "/api/gym/week/${LocalDate.now().dayOfWeek.value}", """{"routineId":"$id"}""")
        return id
    }

    /** A workout of [routineId] a week ago with bench sets of (kg, reps), finished: its id. */
    fun finished(routineId: String?, vararg sets: Pair<Double, Int>): String {
        val id = api("POST", "/api/gym/workouts", """{"date":"${LocalDate.now().minusDays(7)}","routineId":${routineId?.let { "\"$it\"" }}}""")
            .getJSONObject("workout").getString("id")
        sets.forEachIndexed { i, (kg, reps) ->
            api("POST", "/api/gym/workouts/$id/sets", """{"exercise":"$BENCH","name":"Barbell Bench Press","idx":$i,"weightKg":$kg,"reps":$reps}""")
        }
        api("POST", "/api/gym/workouts/$id/finish")
        return id
    }

    /** MainActivity › Calendar › today › the gym row [row] › the Gym sheet, on [page] when given. */
    fun open(compose: ComposeTestRule, row: String = "Push", page: String? = null) {
        Cal.open(compose, LocalDate.now())
        compose.waitForText(row)
        compose.button(row).performClick()
        compose.waitForText("Library")
        // The sheet's tab, beside its others (the Calendar may show the same word).
        if (page != null) compose.onNode(hasText(page).and(hasClickAction()).and(hasAnySibling(hasText(if (page == "Stats") "Library" else "Stats"))))
            .performClick()
    }

    /** The tappable node whose only text is [text] (a chooser's row, not a row that also names a day). */
    fun ComposeTestRule.only(text: String): SemanticsNodeInteraction = onNode(hasClickAction().and(SemanticsMatcher("only $text") {
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(text)
    }))

    /** The text field labelled [label]. */
    fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction().and(hasText(label)))
}
