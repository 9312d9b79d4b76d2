/*
 * The Stories tab's jobs from MainActivity, signed in against
 * the server replacement.
 */
package app.renvatia.stories

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.renvatia.Jobs
import app.renvatia.Jobs.button
import app.renvatia.Jobs.ctx
import app.renvatia.Jobs.field
import app.renvatia.Jobs.waitForTag
import app.renvatia.Jobs.waitForText
import app.renvatia.media.MediaOriginal
import app.renvatia.net.ChatApi
import app.renvatia.net.FriendApi
import app.renvatia.net.HomeApi
import app.renvatia.net.PhotoSharesApi
import app.renvatia.net.PhotosApi
import app.renvatia.net.StoriesApi
import app.renvatia.stub.CameraStandIn
import app.renvatia.stub.MediaStoreStandIn
import app.renvatia.tablet.MainActivity
import app.renvatia.ui.monthLabel
import app.renvatia.ui.prettyDay
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * These tests drive MainActivity's Stories, Files and Shares screens under Robolectric through the
 * Compose semantics tree. Most outcomes are then checked against the server with direct API calls
 * (StoriesApi, PhotosApi, HomeApi, PhotoSharesApi).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StoriesJobsTest {
    /**
     * The rule starts no activity of its own. Each test launches MainActivity with
     * ActivityScenario, and the rule then finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Signs out after every test, because accounts take turns on this one device.
     */
    @After
    fun end() = Jobs.signOut()

    /**
     * Launches the app and taps Stories. Callers then wait for the content they expect.
     */
    private fun openStories() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.button("Stories").performClick()
    }

    /** Home › Shares › the accepted item. */
    private fun openShared() {
        // Waits for each label before tapping it, because Home and the Shares list load
        // asynchronously.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Shares")
        compose.button("Shares").performClick()
        compose.waitForText("Open ›")
        compose.button("Open ›").performClick()
    }

    /** Text stories of the signed-in account, oldest first. */
    private fun post(vararg texts: String) = runBlocking {
        // Stories are posted one at a time in argument order, all on the gradient at index 1.
        texts.forEach { StoriesApi.createText(ctx, it, StoriesApi.GRADIENTS[1]) }
    }

    /**
     * Asks the server each time, so waitUntil blocks that call it keep polling until the change
     * arrives.
     */
    private fun mine() = runBlocking { StoriesApi.stories(ctx) }.stories

    /** The tappable node showing [text] outside the workspace's side pane (which may show the same). */
    private fun act(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction() and !hasAnyAncestor(hasTestTag("workspace-supporting")))[0]

    /** The story tiles of the grid. */
    private fun cells() = compose.onAllNodes(hasTestTag("story-cell") and hasAnyAncestor(hasTestTag("workspace-primary")))

    /** Signs [handle] in alone: a test's accounts take turns on this device. */
    private fun switchTo(handle: String) { Jobs.signOut(); Jobs.signIn(handle) }

    /** Makes [me] and [friend] friends (through a chat request), and leaves [me] signed in. */
    private fun befriend(me: String, friend: String) {
        // The friendship is made in three turns: me requests a chat room, friend accepts that
        // room, and me is signed back in.
        switchTo(me)
        val room = runBlocking { FriendApi.request(ctx, friend) }
        switchTo(friend)
        runBlocking { ChatApi.accept(ctx, room) }
        switchTo(me)
    }

    /** An EXIF time on [day] at noon. */
    private fun exif(day: LocalDate) = "%04d:%02d:%02d 12:00:00".format(day.year, day.monthValue, day.dayOfMonth)

    /**
     * Both the EXIF dates and the expected labels use the date in the Asia/Bangkok zone, so they
     * agree whatever the device's zone is.
     */
    private val today get() = LocalDate.now(ZoneId.of("Asia/Bangkok"))

    @Test
    fun myStoriesShowByMonthAndDay() {
        Jobs.signIn(Jobs.account())
        post("first", "second")
        openStories()
        compose.waitForText("first")
        compose.waitForText("second")
        // take(7) cuts an ISO date such as "2030-01-02" to "2030-01", the month form that
        // monthLabel is given here.
        compose.waitForText(monthLabel(LocalDate.now(ZoneId.of("Asia/Bangkok")).toString().take(7)))
        compose.waitForTag("stories-day")
    }

    @Test
    fun aStoryOpensFullScreenToPublishEditAndDelete() {
        Jobs.signIn(Jobs.account())
        post("by the sea")
        openStories()
        // Each change reloads the stories, which closes the viewer when the grid empties first (else it
        // shows the reloaded item); closed, it opens again from the grid.
        fun open(state: String) = compose.waitUntil(Jobs.WAIT) {
            // The viewer is taken as open when either visibility label is on screen.
            val viewer = compose.onAllNodes(hasText("Private") or hasText("● Published")).fetchSemanticsNodes()
            val cells = compose.onAllNodes(hasTestTag("story-cell"))
            // The first tile is tapped only while the viewer is closed and the grid has tiles.
            // Repeated polls therefore never reopen a viewer that is already showing.
            if (viewer.isEmpty() && cells.fetchSemanticsNodes().isNotEmpty()) cells[0].performClick()
            compose.onAllNodes(hasText(state)).fetchSemanticsNodes().isNotEmpty()
        }
        open("Private")
        compose.button("Publish").performClick()
        compose.waitUntil(Jobs.WAIT) { mine().single().visibility == "public" }
        open("● Published")
        compose.button("Edit").performClick()
        // The caption field is found by the text it holds now, then replaced as a whole.
        compose.onNode(hasSetTextAction() and hasText("by the sea")).performTextReplacement("by the river")
        compose.button("Save").performClick()
        compose.waitUntil(Jobs.WAIT) { mine().single().caption == "by the river" }
        open("● Published")
        compose.button("Delete").performClick()
        // After the first tap, "Delete" appears twice. onLast takes the last clickable one, the
        // button that confirms.
        compose.onAllNodesWithText("Delete").filter(hasClickAction()).onLast().performClick()
        compose.waitUntil(Jobs.WAIT) { mine().isEmpty() }
    }

    @Test
    fun selectedStoriesArePublishedTogetherThenDeleted() {
        Jobs.signIn(Jobs.account())
        post("one", "two", "three")
        openStories()
        compose.waitForTag("story-cell")
        // A long press starts the selection with this tile.
        cells()[0].performTouchInput { longClick() }
        // While a selection exists, a tap toggles too.
        cells()[1].performClick()
        compose.waitForText("2 selected")
        act("Publish").performClick()
        compose.waitUntil(Jobs.WAIT) { mine().count { it.visibility == "public" } == 2 }
        // Waits for the reloaded grid before the next selection, so that index 2 points at a tile
        // of the new list.
        compose.waitUntil(Jobs.WAIT) { cells().fetchSemanticsNodes().size == 3 }
        cells()[2].performTouchInput { longClick() }
        compose.waitForText("1 selected")
        act("Delete").performClick()
        // Deleting cell 2 is expected to leave "three" then "two", so that cell held "one".
        compose.waitUntil(Jobs.WAIT) { mine().map { it.caption } == listOf("three", "two") }
    }

    @Test
    fun selectedStoriesAreSentToAFriendByHandle() {
        val friend = Jobs.account()
        Jobs.signIn(Jobs.account())
        post("for you")
        openStories()
        compose.waitForTag("story-cell")
        cells()[0].performTouchInput { longClick() }
        act("Share").performClick()
        // The dialog's first text field takes the friend's handle with a leading "@", and the
        // second takes the message.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("@$friend")
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[1].performTextInput("from the beach")
        act("Send").performClick()
        // The dialog closing is taken as the send having finished before accounts switch.
        compose.waitUntil(Jobs.WAIT) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        switchTo(friend)
        // first of the grants result holds the offers made to this account, and single() requires
        // exactly one.
        val offer = runBlocking { HomeApi.grants(ctx) }.first.single()
        // The offer records the target type, the story's caption as its title, the message typed
        // in the dialog, and a status that is still pending.
        assertEquals(listOf("story", "for you", "from the beach", "pending"),
            listOf(offer.targetType, offer.title, offer.message, offer.status))
    }

    @Test
    fun aStoryAFriendSharedOpensWithTheSender() {
        val friend = Jobs.account()
        Jobs.signIn(Jobs.account())
        post("look at this")
        runBlocking { StoriesApi.share(ctx, mine().single().id, false, friend, null) }
        switchTo(friend)
        val offer = runBlocking { HomeApi.grants(ctx) }.first.single()
        // Answering true accepts the offer, so that it can be opened from Home's Shares.
        runBlocking { HomeApi.answer(ctx, offer.id, true) }
        openShared()
        // The shared item names its sender with the fromName the offer carried.
        compose.waitForText("From ${offer.fromName}")
    }

    @Test
    fun thisDayInEarlierYearsOpensFromTheRail() {
        Jobs.signIn(Jobs.account())
        // One photo is dated two years ago and one today, so only the first belongs in the "On
        // this day" rail.
        Photos.upload(listOf(Photos.jpeg("then.jpg", exif(today.minusYears(2))), Photos.jpeg("now.jpg", exif(today))))
        openStories()
        compose.waitForText("On this day")
        // The tile is picked from the memory rail rather than the main grid.
        compose.onAllNodes(hasTestTag("story-cell") and hasAnyAncestor(hasTestTag("stories-memory")))[0].performClick()
        compose.waitForText(prettyDay(today.minusYears(2)))
    }

    @Test
    fun storiesWithAPlaceShowOnTheMapAndOpen() {
        Jobs.signIn(Jobs.account())
        // Only temple.jpg gets GPS coordinates, so storiesWithGps should return exactly one story
        // below.
        Photos.upload(listOf(Photos.jpeg("temple.jpg", exif(today), 13.7465, 100.4927), Photos.jpeg("home.jpg", exif(today))))
        openStories()
        compose.waitForTag("story-cell")
        compose.onNodeWithContentDescription("More").performClick()
        compose.button("Map").performClick()
        // No map renders under Robolectric, so the pins are listed; a picked pin shows its card.
        compose.waitUntilAtLeastOneExists(hasText("📍", substring = true), Jobs.WAIT)
        val pin = runBlocking { StoriesApi.storiesWithGps(ctx) }.getOrThrow().single()
        // Each listed pin is a button labelled "📍 " followed by the story id.
        compose.button("📍 ${pin.id}").performClick()
        // The pin's card offers a button labelled with the story's date. Opening it shows the
        // story, which is still "Private".
        compose.button(today.toString()).performClick()
        compose.waitForText("Private")
    }

    @Test
    fun selectedPhotosAreSharedWithAFriendAsAnExpiringSet() {
        val friend = Jobs.account()
        val me = Jobs.account()
        befriend(me, friend)
        // A fixed day and the day after it give the known range label "1–2 May 2024" to wait for.
        val day = LocalDate.of(2024, 5, 1)
        Photos.upload(listOf(Photos.jpeg("a.jpg", exif(day)), Photos.jpeg("b.jpg", exif(day.plusDays(1)))))
        openStories()
        compose.waitForTag("story-cell")
        cells()[0].performTouchInput { longClick() }
        cells()[1].performClick()
        compose.onNodeWithTag("stories-share-set").performClick()
        compose.waitForText("1–2 May 2024")
        // befriend made exactly one friend, so the recipient list holds only that friend.
        val mate = runBlocking { ChatApi.recipients(ctx) }.single()
        compose.button(mate.name).performClick()
        compose.onAllNodes(hasText("Create") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        // The set is created once its link appears on screen.
        compose.waitUntilAtLeastOneExists(hasText("https://app.example/photos/", substring = true), Jobs.WAIT)
        val set = runBlocking { PhotoSharesApi.list(ctx) }.single()
        // The set should hold the two photos and go to one friend, whose invite is still pending.
        assertEquals(listOf(2, 1), listOf(set.count, set.friends.size))
        assertEquals(friend to "pending", set.friends[0].handle to set.friends[0].status)
        // Sets › Extend adds seven days to the set's own expiry, never cuts it to seven days from now.
        compose.button("Done").performClick()
        compose.onNodeWithContentDescription("More").performClick()
        compose.button("Sets").performClick()
        compose.button("Extend").performClick()
        // The expected expiry is the set's expiry, read before Extend was tapped, plus seven days.
        // The poll compares exact Instants.
        val extended = java.time.Instant.parse(set.expiresAt).plus(java.time.Duration.ofDays(7))
        compose.waitUntil(Jobs.WAIT) { java.time.Instant.parse(runBlocking { PhotoSharesApi.list(ctx) }.single().expiresAt) == extended }
        switchTo(friend)
        // For the friend, the photo set arrives as an offer of type "album".
        assertEquals("album", runBlocking { HomeApi.grants(ctx) }.first.single().targetType)
    }

    @Test
    fun aPhotoSetFromAFriendIsSavedToTheDevice() {
        val friend = Jobs.account()
        val me = Jobs.account()
        befriend(me, friend)
        Photos.upload(listOf(Photos.jpeg("lake.jpg", exif(today))))
        runBlocking { PhotoSharesApi.create(ctx, mine().map { it.id }, "Lake", listOf(friend), 7, false) }
        switchTo(friend)
        val offer = runBlocking { HomeApi.grants(ctx) }.first.single()
        runBlocking { HomeApi.answer(ctx, offer.id, true) }
        openShared()
        compose.waitForText("Save")
        compose.button("Save").performClick()
        compose.waitForText("Saved")
        // Robolectric's shadow content resolver records every insert. Exactly one insert is
        // expected, and its display name and relative path are compared.
        val saved = shadowOf(ctx.contentResolver).insertStatements.single().contentValues
        assertEquals("lake.jpg" to "Pictures/1ife", saved.getAsString("_display_name") to saved.getAsString("relative_path"))
    }

    @Test
    fun aPhotoFromTheGalleryAndOneFromTheCameraBecomeStories() {
        Jobs.signIn(Jobs.account())
        MediaStoreStandIn.install(ctx.cacheDir)
        shadowOf(ctx as Application).grantPermissions(*MediaOriginal.permissions())
        // Builds a JPEG with Photos.jpeg and reads its bytes back through the content resolver.
        fun bytes(name: String) = Photos.jpeg(name, exif(today)).let { ctx.contentResolver.openInputStream(it)!!.readBytes() }
        MediaStoreStandIn.put("beach.jpg", "image/jpeg", bytes("beach.jpg"), System.currentTimeMillis())
        val screen = ActivityScenario.launch(MainActivity::class.java)
        compose.button("Stories").performClick()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.waitForTag("gallery-item")
        compose.onAllNodes(hasTestTag("gallery-item"))[0].performClick()
        compose.button("Upload 1").performClick()
        // Sixty seconds is allowed because the upload goes through the queue before the story
        // shows on the server.
        compose.waitUntil(60_000) { mine().size == 1 }
        compose.onNodeWithContentDescription("Camera").performClick()
        screen.onActivity { CameraStandIn.shoot(it, bytes("shot.jpg")) }
        compose.waitUntil(60_000) { mine().size == 2 }
        assertEquals(listOf("image", "image"), mine().map { it.mediaType })
    }

    /** The photos of the timeline [inside] a node (the pane, or a dialog). */
    private fun timeline(inside: androidx.compose.ui.test.SemanticsMatcher = hasTestTag("photo-timeline")) =
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("photo-timeline")) and hasAnyAncestor(inside))

    @Test
    fun myPhotoLibraryShowsByMonthAndOpensAPhoto() {
        Jobs.signIn(Jobs.account())
        // These photos are uploaded under the "photos" category rather than "stories".
        Photos.upload(listOf(Photos.jpeg("a.jpg", "2024:05:01 12:00:00"), Photos.jpeg("b.jpg", "2024:06:01 12:00:00")), "photos")
        ActivityScenario.launch(MainActivity::class.java)
        compose.button("Files").performClick()
        compose.waitForText("Photos")
        compose.button("Photos").performClick()
        compose.waitForText(monthLabel("2024-06"))
        compose.waitForText(monthLabel("2024-05"))
        // Exactly two clickable photos should be shown, one for each month.
        assertEquals(2, timeline().fetchSemanticsNodes().size)
        // The first tile is expected to be b.jpg, the June photo, because its name is what the
        // inspector must show.
        timeline()[0].performClick()
        // On a wide screen a tap shows the photo in the inspector beside the timeline.
        compose.waitForText("b.jpg")
    }

    @Test
    fun anAlbumIsMadeFilledCoveredSharedAndDeleted() {
        Jobs.signIn(Jobs.account())
        Photos.upload(listOf(Photos.jpeg("a.jpg", "2024:05:01 12:00:00")), "photos")
        ActivityScenario.launch(MainActivity::class.java)
        compose.button("Files").performClick()
        compose.button("Albums").performClick()
        compose.waitForText("New album")
        compose.button("New album").performClick()
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("Trip")
        compose.button("Create").performClick()
        compose.waitForText("Add photos")
        compose.button("Add photos").performClick()
        // Waits until the picker dialog lists the uploaded photo.
        compose.waitUntil(Jobs.WAIT) { timeline(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        timeline(isDialog())[0].performClick()
        compose.onAllNodes(hasText("Add") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.waitUntil(Jobs.WAIT) { timeline().fetchSemanticsNodes().isNotEmpty() }
        timeline()[0].performTouchInput { longClick() }
        compose.waitForText("Set as cover")
        compose.button("Set as cover").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { PhotosApi.albums(ctx) }.single().coverFileId != null }
        // One tap on the visibility button is expected to move the album from private to
        // "friends".
        compose.button("Shown to: private").performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { PhotosApi.albums(ctx) }.single().visibility == "friends" }
        val album = runBlocking { PhotosApi.albums(ctx) }.single()
        assertEquals(listOf("Trip", "1"), listOf(album.title, album.count.toString()))
        // The cover must be the only photo in the library.
        assertEquals(runBlocking { PhotosApi.photos(ctx) }.single().id, album.coverFileId)
        compose.button("Delete").performClick()
        // The confirming "Delete" is the one inside the dialog.
        compose.onAllNodes(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
        compose.waitUntil(Jobs.WAIT) { runBlocking { PhotosApi.albums(ctx) }.isEmpty() }
    }

    @Test
    fun aTextStoryIsPostedOnItsGradient() {
        Jobs.signIn(Jobs.account())
        openStories()
        // The empty state shows that the new account starts with no stories.
        compose.waitForText("No stories yet")
        compose.onNodeWithContentDescription("More").performClick()
        compose.button("Text story").performClick()
        // The first text field on the editor takes the caption.
        compose.field(0).performTextInput("Rain on the river")
        // The second swatch (a gradient with no text on it) is picked.
        compose.onAllNodes(hasClickAction() and hasText(""))[1].performClick()
        compose.button("Save").performClick()
        compose.waitForTag("story-cell")
        val story = runBlocking { StoriesApi.stories(ctx) }.stories.single()
        assertEquals("Rain on the river" to "text", story.caption to story.mediaType)
        // The saved story keeps the gradient that was picked, which is index 1 of
        // StoriesApi.GRADIENTS.
        assertEquals(StoriesApi.GRADIENTS[1], story.bgGradient)
    }
}
