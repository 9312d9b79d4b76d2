/*
 * Renders the shared kit (tokens, cards, rows, buttons, tabs, icons) in a plain activity and checks
 * that it draws, reacts to taps and follows a theme switch (in a plain Application, so the test
 * needs none of the app start).
 */
package app.renvatia.ui.kit

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.renvatia.ui.AppPrefs
import app.renvatia.ui.C
import app.renvatia.ui.Ink
import app.renvatia.ui.Ph
import app.renvatia.ui.Themes
import app.renvatia.ui.Txt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KitTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun kitDrawsAndReacts() {
        compose.setContent {
            var taps by remember { mutableIntStateOf(0) }
            var tab by remember { mutableStateOf("a") }
            Column {
                TwoLevelTabs(listOf(TabItem("a", "Alpha", Ink.play), TabItem("b", "Beta", Ink.map, badge = 3)), tab, { tab = it })
                Text("tab $tab", style = Txt.body, color = C.ink)
                SectionCard(title = "Card", collapsible = true) {
                    Banner("Careful", BannerTone.Warn)
                    ListRow("Row", subtitle = "under", tone = RowTone.Blue, onClick = {})
                    PrimaryButton("Tap $taps", { taps++ })
                    Icon(Ph.heart, null)
                    Icon(Ph.fill(Ph.heart), null)
                    Mascot(CatPose.Hello)
                    CountBadge(120)
                }
            }
        }
        compose.onNodeWithText("Careful").assertIsDisplayed()
        compose.onNodeWithText("under").assertIsDisplayed()
        compose.onNodeWithText("99+").assertExists()
        compose.onNodeWithText("Tap 0").performClick()
        compose.onNodeWithText("Tap 1").assertIsDisplayed()
        compose.onNodeWithText("Beta").performClick()
        compose.onNodeWithText("tab b").assertIsDisplayed()
        compose.onNodeWithText("Card").performClick()
        compose.onNodeWithText("Careful").assertDoesNotExist()
    }

    @Test
    fun themeSwitchRecolours() {
        val ctx = compose.activity
        AppPrefs.setTheme(ctx, Themes.default)
        assertFalse(C.isDark())
        val light = C.bg
        runCatching { AppPrefs.setTheme(ctx, Themes.terminal) }
        assertTrue(C.isDark())
        assertTrue(C.style.terminal)
        assertNotSame(light, C.bg)
        assertEquals("terminal", ctx.getSharedPreferences("app_prefs", 0).getString("app_theme", null))
        AppPrefs.setAccent(ctx, "red")
        assertEquals(Themes.terminal.palette.blue, C.blue) // the terminal accent is fixed
        runCatching { AppPrefs.setTheme(ctx, Themes.default) }
        assertEquals(app.renvatia.ui.Accents.byKey("red")!!.light, C.blue)
    }
}
