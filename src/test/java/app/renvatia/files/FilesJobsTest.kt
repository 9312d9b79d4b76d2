/*
 * The Files tab's jobs from MainActivity, signed in against
 * the server replacement: browsing the Drive, uploading and watching transfers, one file's sheet,
 * folders, a selection, the footage space, an original's save, and the phone's photo backup.
 */
package app.renvatia.files

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForTag
import app.renvatia.net.DriveApi
import app.renvatia.net.FootageApi
import androidx.work.Configuration
import androidx.work.WorkManager
import app.renvatia.tablet.MainActivity
import app.renvatia.stub.MediaStoreStandIn
import app.renvatia.work.Backup
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FilesJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After fun end() = Jobs.signOut()

    /** Waits for [text] on screen (the machine may be busy: longer than Jobs' waits). */
    private fun see(text: String) = compose.waitUntilAtLeastOneExists(hasText(text), T)

    /** Waits until no dialog is up (one closes once its request is done). */
    private fun dialogGone() = compose.waitUntil(T) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    private fun openFiles(): ActivityScenario<MainActivity> {
        val s = ActivityScenario.launch(MainActivity::class.java)
        see("More")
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
        see("notes.txt")
        compose.button("Trips").performClick()
        see("plan.txt")
        assertEquals(0, compose.onAllNodesWithText("notes.txt").fetchSemanticsNodes().size)
        // back climbs to the top, where a search finds the file inside the folder
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("notes.txt")
        compose.field(0).performTextInput("plan")
        see("plan.txt")
    }

    @Test fun uploadFilesAndWatchThem() {
        Jobs.signIn(Jobs.account())
        val app = openFiles()
        see("My files")
        compose.onNodeWithContentDescription("Upload files").performClick()
        compose.button("Upload files").performClick()
        // the document picker hands back a file from the device
        val picked = Drive.deviceFile("report.pdf", ByteArray(40_000) { it.toByte() })
        app.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        // while it goes up the tray shows it; once there the listing has it with its size
        see("report.pdf")
        see("39 KB")
        assertEquals(40_000L, runBlocking { DriveApi.list(ctx).files.single().size })
    }

    /** Opens the sheet of the file [name]: on the tablet a tap shows it in the inspector, whose
     *  Manage opens the sheet. */
    private fun fileSheet(name: String) {
        see(name)
        compose.button(name).performClick()
        see("Manage")
        compose.button("Manage").performClick()
        see("Rename")
    }

    @Test fun manageOneFile() {
        Jobs.signIn(Jobs.account())
        runBlocking { Drive.put("draft.txt", "words".toByteArray()) }
        openFiles()
        fileSheet("draft.txt")
        // a share link for it
        compose.button("Copy link").performClick()
        compose.waitUntil(T) { compose.onAllNodes(hasText("https://app.example/s/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.button("Done").performClick()
        compose.button("Rename").performClick()
        // the dialog's field comes after the Drive's search field
        compose.field(1).performTextReplacement("final.txt")
        compose.button("Confirm").performClick()
        dialogGone()
        fileSheet("final.txt")
        compose.button("Star").performClick()
        dialogGone()
        compose.waitUntil(T) { runBlocking { DriveApi.list(ctx).files.single().starred } }
        // to the bin and back
        fileSheet("final.txt")
        compose.button("Move to trash").performClick()
        compose.button("Delete").performClick()
        dialogGone()
        compose.waitUntil(T) { compose.onAllNodesWithText("final.txt").fetchSemanticsNodes().isEmpty() }
        compose.button("Bin").performClick()
        see("final.txt")
        compose.button("final.txt").performClick()
        compose.button("Manage").performClick()
        see("Restore")
        compose.button("Restore").performClick()
        compose.waitUntil(T) { runBlocking { DriveApi.list(ctx).files.map { it.name } } == listOf("final.txt") }
    }

    /** The listed folder [name] (its row counts what it holds). */
    private fun folderRow(name: String) =
        compose.onAllNodes(hasText(name) and hasText(" files", substring = true) and hasClickAction())[0]

    @Test fun manageFolders() {
        Jobs.signIn(Jobs.account())
        openFiles()
        see("My files")
        compose.onNodeWithContentDescription("Upload files").performClick()
        compose.button("New folder").performClick()
        compose.field(1).performTextInput("Receipts")
        compose.button("Confirm").performClick()
        dialogGone()
        see("Receipts")
        // a long press opens the folder's sheet
        folderRow("Receipts").performTouchInput { longClick() }
        see("Rename")
        compose.button("Rename").performClick()
        compose.field(1).performTextReplacement("Bills")
        compose.button("Confirm").performClick()
        dialogGone()
        see("Bills")
        folderRow("Bills").performTouchInput { longClick() }
        see("Trash")
        compose.button("Trash").performClick()
        compose.button("Delete").performClick()
        compose.waitUntil(T) { compose.onAllNodesWithText("Bills").fetchSemanticsNodes().isEmpty() }
        compose.button("Bin").performClick()
        see("Bills")
        folderRow("Bills").performTouchInput { longClick() }
        see("Restore")
        compose.button("Restore").performClick()
        compose.waitUntil(T) { runBlocking { DriveApi.list(ctx).folders.map { it.name } } == listOf("Bills") }
    }

    @Test fun actOnManyItems() {
        Jobs.signIn(Jobs.account())
        runBlocking {
            DriveApi.createFolder(ctx, "Archive", null)
            Drive.put("a.txt", "a".toByteArray())
            Drive.put("b.txt", "bb".toByteArray())
        }
        openFiles()
        see("b.txt")
        compose.button("a.txt").performTouchInput { longClick() }
        see("1")
        compose.button("b.txt").performClick()
        see("2")
        compose.button("Move").performClick()
        see("(Root)")
        compose.onAllNodes(hasText("Archive") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.waitUntil(T) { runBlocking { DriveApi.list(ctx).files.isEmpty() } }
        // the top's listing reloads without them (a new listing drops a selection: the folder's
        // must be the one shown before choosing in it); inside the folder, both go to the bin
        compose.waitUntil(T) { compose.onAllNodesWithText("a.txt").fetchSemanticsNodes().isEmpty() }
        folderRow("Archive").performClick()
        see("b.txt")
        compose.button("a.txt").performTouchInput { longClick() }
        see("1")
        compose.button("b.txt").performClick()
        see("2")
        compose.button("Trash").performClick()
        compose.waitUntil(T) { runBlocking { DriveApi.list(ctx, scope = null, trash = true).files.size == 2 } }
    }

    @Test fun keepAFootageSpace() {
        Jobs.signIn(Jobs.account())
        val app = openFiles()
        see("Footage")
        compose.button("Footage").performClick()
        see("Start")
        compose.button("Start").performClick()
        see("Make link")
        compose.button("Make link").performClick()
        compose.waitUntil(T) { compose.onAllNodes(hasText("https://app.example/footage/", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // footage goes up into the space's folder
        compose.button("Upload start").performClick()
        val clip = Drive.deviceFile("dashcam.mp4", ByteArray(2048))
        app.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(clip))
        }
        compose.waitUntil(T) { runBlocking { FootageApi.read(ctx)!!.files.map { it.name } } == listOf("dashcam.mp4") }
        // GPS stays in what comes next, and the link is closed
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(T) { runBlocking { FootageApi.read(ctx)!!.stripGps } == false }
        compose.waitUntil(T) { compose.onAllNodes(hasText("Close") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.button("Close").performClick()
        compose.waitForTag("footage-confirm")
        compose.onNodeWithTag("footage-confirm").performClick()
        compose.waitUntil(T) { runBlocking { FootageApi.read(ctx)!!.link } == null }
    }

    @Test fun backUpThePhonesPhotos() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_MEDIA_LOCATION)
        MediaStoreStandIn.install(ctx.cacheDir)
        listOf("IMG_1.jpg" to 3000, "IMG_2.jpg" to 5000).forEach { (name, size) ->
            MediaStoreStandIn.put(name, "image/jpeg", ByteArray(size), System.currentTimeMillis())
        }
        // a device starts WorkManager from the manifest's start-up provider, which Robolectric skips
        runCatching { WorkManager.initialize(ctx, Configuration.Builder().build()) }
        Jobs.signIn(Jobs.account())
        ActivityScenario.launch(MainActivity::class.java)
        see("More")
        compose.button("Settings").performClick()
        compose.button("Uploads").performClick()
        see("Backup")
        compose.onNode(isToggleable()).performClick()
        // switching on asks WorkManager for a run now (and hourly ones); Robolectric's WorkManager
        // does not run work, so the test runs the worker's scan itself
        compose.waitUntil(T) { WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("backup-now").get().isNotEmpty() }
        assertEquals(2, runBlocking { Backup.scan(ctx) })
        // the run puts the photos into the Drive folder "Camera"
        compose.waitUntil(T) {
            runBlocking {
                val camera = DriveApi.list(ctx).folders.firstOrNull { it.name == "Camera" } ?: return@runBlocking false
                DriveApi.list(ctx, camera.id).files.map { it.name }.sorted() == listOf("IMG_1.jpg", "IMG_2.jpg")
            }
        }
        compose.waitUntil(T) { compose.onAllNodes(hasText("2 scanned, 2 queued", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    private companion object {
        const val T = 30_000L
    }
}
