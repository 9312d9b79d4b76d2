/*
 * Checks the tablet workspace's pieces in a plain activity (a plain Application, so none of the app
 * start runs): the detached workspace the app installs (panels, toolbar, flow, board, tabs) and the
 * now-playing dialog.
 */
package app.renvatia.tablet

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.tablet.ui.shell.LocalTabletNavigation
import app.renvatia.tablet.ui.shell.TabletNavigation
import app.renvatia.tablet.ui.shell.TabletWorkspace
import app.renvatia.tablet.ui.workspaces.TabletMusicPlayer
import app.renvatia.tablet.ui.workspaces.TabletNowPlayingDialog
import app.renvatia.ui.Ink
import app.renvatia.ui.LocalWorkspacePresentation
import app.renvatia.ui.Board
import app.renvatia.ui.Flow
import app.renvatia.ui.Panels
import app.renvatia.ui.WorkspaceCard
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.TabItem
import app.renvatia.ui.kit.TwoLevelTabs
import app.renvatia.ui.WorkspaceAction
import app.renvatia.ui.WorkspaceActivityContent
import app.renvatia.ui.WorkspaceDestination
import app.renvatia.ui.shell.AppTab
import app.renvatia.ui.workspacePanePlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The qualifiers give a 1280×800dp screen, so each test starts at tablet width.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h800dp")
class TabletWorkspaceTest {
    /**
     * Launches a plain ComponentActivity, and each test sets its content on it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun installedWorkspaceLaysOutPanelsAndToolbar() {
        // The workspace is installed before setContent, because Render supplies it through
        // LocalWorkspacePresentation, which the content below dereferences with !!.
        WorkspaceActivityContent.install(`ComposableSingletons$GpsAppKt`.lambda_1)
        // Width is held in Compose state, so changing it later recomposes the Box at the new size
        // without setting the content again.
        var width by mutableStateOf(1280)
        // Stays null until Panels reports through onSideChange whether the side pane is shown.
        var side: Boolean? = null
        var picked = ""
        var played = 0
        compose.setContent {
            Box(Modifier.requiredSize(width.dp, 800.dp)) {
                WorkspaceActivityContent.Render {
                    val workspace = LocalWorkspacePresentation.current!!
                    androidx.compose.foundation.layout.Column {
                        // The toolbar gets one action, and tapping "Play all" increments played.
                        workspace.Toolbar("", {}, "Search", listOf(WorkspaceAction("play", "Play all", Ink.play) { played++ }), null)
                        workspace.Panels(
                            "test",
                            destinations = listOf(WorkspaceDestination("a", "Alpha", Ink.folder) { picked = "a" }),
                            side = { Text("side pane") },
                            onSideChange = { side = it },
                        ) { Text("main pane") }
                    }
                }
            }
        }
        compose.onNodeWithText("main pane").assertIsDisplayed()
        compose.onNodeWithText("side pane").assertIsDisplayed()
        // At 1280dp Panels shows the side pane and reports true.
        assertEquals(true, side)
        compose.onNodeWithText("Alpha").performClick()
        assertEquals("a", picked)
        compose.onNodeWithText("Play all").performClick()
        assertEquals(1, played)
        // Below 600dp only the primary pane is left.
        width = 500
        // Waits for the 500dp recomposition to finish before checking the panes.
        compose.waitForIdle()
        compose.onNodeWithText("main pane").assertIsDisplayed()
        compose.onNodeWithText("side pane").assertDoesNotExist()
        // Dropping the side pane is reported as false through the same callback.
        assertEquals(false, side)
    }

    @Test
    fun flowAndBoardDrawTheirCards() {
        WorkspaceActivityContent.install(`ComposableSingletons$GpsAppKt`.lambda_1)
        // A single state flag switches the same composition between Flow and Board.
        var board by mutableStateOf(false)
        compose.setContent {
            Box(Modifier.requiredSize(1280.dp, 800.dp)) {
                WorkspaceActivityContent.Render {
                    val workspace = LocalWorkspacePresentation.current!!
                    // Board takes a list of cards, while Flow takes arbitrary content such as
                    // SectionCards.
                    if (board) workspace.Board(listOf(WorkspaceCard("one") { Text("card one") }, WorkspaceCard("two") { Text("card two") }))
                    else workspace.Flow {
                        SectionCard(title = "First") { Text("first body") }
                        SectionCard(title = "Second") { Text("second body") }
                    }
                }
            }
        }
        compose.onNodeWithText("first body").assertIsDisplayed()
        compose.onNodeWithText("second body").assertIsDisplayed()
        // Setting the flag recomposes into Board, and waitForIdle lets that finish before the
        // cards are looked up.
        board = true
        compose.waitForIdle()
        compose.onNodeWithText("card one").assertIsDisplayed()
        compose.onNodeWithText("card two").assertIsDisplayed()
    }

    @Test
    fun nowPlayingDialogClosesFromItsHeader() {
        // The dialog is composed only while open is true, and its close callback sets open to
        // false.
        var open by mutableStateOf(true)
        compose.setContent {
            if (open) TabletNowPlayingDialog { open = false }
        }
        // The test tag confirms that the dialog hosts the music player.
        compose.onNodeWithTag("tablet-music-player").assertExists()
        // The close button is found by its content description from the shared common_close
        // string, so the lookup matches whatever text that resource holds.
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.common_close)).performClick()
        compose.waitForIdle()
        // The header's close button ran the callback, so the dialog leaves the composition.
        assertFalse(open)
    }

    @Test
    fun workspaceTabsReportTheirTaps() {
        WorkspaceActivityContent.install(`ComposableSingletons$GpsAppKt`.lambda_1)
        // The selected tab keys live in test state, and the onSelect lambdas write the tapped key
        // back into them.
        var main by mutableStateOf("a")
        var sub by mutableStateOf("x")
        compose.setContent {
            Box(Modifier.requiredSize(1280.dp, 800.dp)) {
                WorkspaceActivityContent.Render {
                    // The first level is "a"/"b" with icons, and the second level is "x"/"y" with
                    // text only.
                    TwoLevelTabs(
                        listOf(TabItem("a", "Alpha", Ink.play), TabItem("b", "Beta", Ink.map, badge = 3)), main, { main = it },
                        listOf(TabItem("x", "Ex"), TabItem("y", "Why")), sub, { sub = it },
                    )
                }
            }
        }
        compose.onNodeWithText("Beta").performClick()
        compose.onNodeWithText("Why").performClick()
        assertEquals("b", main)
        assertEquals("y", sub)
        // The badge of 3 on Beta is drawn as the text "3".
        compose.onNodeWithText("3").assertIsDisplayed()
    }
}
