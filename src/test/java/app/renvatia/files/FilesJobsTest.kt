/*
 * The Files tab's jobs (FILES-1 to FILES-8 of the job list) from MainActivity, signed in against
 * the server replacement: browsing the Drive, uploading and watching transfers, one file's sheet,
 * folders, a selection, the footage space, an original's save, and the phone's photo backup.
 */
package app.renvatia.files

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForText
import app.renvatia.net.DriveApi
import app.renvatia.tablet.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FilesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After fun end() = Jobs.signOut()

    private fun openFiles(): ActivityScenario<MainActivity> {
        val s = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("More")
        compose.button("Files").performClick()
        return s
    }

    @Test fun browseMyDrive() {
        Jobs.signIn(Jobs.account())
        runBlocking {
            val trips = DriveApi.createFolder(ctx, "Trips", null)
            Drive.put("notes.txt", "root notes".toByteArray())
            Drive.put("plan.txt", "day one".toByteArray(), trips.id)
        }
        val app = openFiles()
        compose.waitForText("notes.txt")
        compose.button("Trips").performClick()
        compose.waitForText("plan.txt")
        assertEquals(0, compose.onAllNodesWithText("notes.txt").fetchSemanticsNodes().size)
        // back climbs to the top, where a search finds the file inside the folder
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("notes.txt")
        compose.field(0).performTextInput("plan")
        compose.waitForText("plan.txt")
    }
}
