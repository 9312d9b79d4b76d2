/*
 * The rules the pen jobs rest on: a save based on an older revision merges with the server's copy,
 * a page the server refuses stays on the device and loads from there, automatic ink follows the
 * theme when a page is read, a page the device cannot store is not counted as saved, the canvas's
 * eraser, undo and redo, and finished shapes drawn again on every frame.
 */
package app.renvatia.pen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.ink.authoring.FinishedShapesView
import androidx.ink.authoring.InkShapeWorkflow
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.Stroke
import androidx.ink.strokes.StrokeInput
import app.renvatia.Jobs
import app.renvatia.Jobs.ctx
import app.renvatia.net.PenApi
import java.io.File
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
class PenRulesTest {
    @After
    fun end() = Jobs.signOut()

    private fun stroke(id: Long, argb: Int = 0xFF1E4FD8.toInt(), auto: Boolean = false) = PenStroke(
        id, PenBrush.Pen, Stroke(penBrush(PenBrush.Pen, argb, 2.6f), listOf(StrokeInput(10f, 10f, 0, 1f), StrokeInput(50f, 60f, 16, 1f))), auto,
    )

    @Test
    fun aStaleSaveMergesWithTheServersNewerCopy() = runBlocking {
        Jobs.signIn(Jobs.account())
        val page = PenApi.create(ctx, "Shared", "navy", "lined").firstPage!!
        // Another device saved strokes 1 and 2; this one cleared 2 and drew 3 on the older copy.
        PenApi.save(ctx, page, 0, PenFormat.encode(listOf(stroke(1), stroke(2))), 2, null)
        var shown = emptyList<Long>()
        val info = PenStore.save(ctx, page, listOf(stroke(3)), setOf(2L), null, 0) { m -> shown = m.map { it.id } }!!
        assertEquals(listOf(1L, 3L), shown)
        assertEquals(2, info.revision)
        assertEquals(listOf(1L, 3L), PenFormat.decode(PenApi.page(ctx, page).data!!, 0).map { it.id })
        assertEquals(false, PenStore.unsent(ctx, page))
    }

    @Test
    fun aPageTheServerRefusesStaysOnTheDevice() = runBlocking {
        Jobs.signIn(Jobs.account())
        assertNull(PenStore.save(ctx, "pg-gone", listOf(stroke(7)), emptySet(), null, 0, null))
        assertTrue(PenStore.unsent(ctx, "pg-gone"))
        val loaded = PenStore.load(ctx, "pg-gone", 0)
        assertTrue(loaded.fromDevice)
        assertEquals(listOf(7L), loaded.strokes.map { it.id })
    }

    @Test
    fun unsentStrokesStayWhenThePageLoadsFromTheServer() = runBlocking {
        Jobs.signIn(Jobs.account())
        val page = PenApi.create(ctx, "Shared", "navy", "lined").firstPage!!
        PenApi.save(ctx, page, 0, PenFormat.encode(listOf(stroke(1))), 1, null)
        // Another device saves again while this one merges, so this save stays unsent.
        assertNull(PenStore.save(ctx, page, listOf(stroke(3)), emptySet(), null, 0) {
            runBlocking { PenApi.save(ctx, page, 1, PenFormat.encode(listOf(stroke(1), stroke(2))), 2, null) }
        })
        assertTrue(PenStore.unsent(ctx, page))
        assertEquals(setOf(1L, 2L, 3L), PenStore.load(ctx, page, 0).strokes.map { it.id }.toSet())
    }

    @Test
    fun aPageTheDeviceCannotStoreIsNotCountedAsSaved() = runBlocking {
        Jobs.signIn(Jobs.account())
        val page = PenApi.pages(ctx, PenApi.create(ctx, "Diary", "navy", "lined").id).second.single()
        // A file where the pen folder belongs, so the device copy cannot be written.
        File(ctx.filesDir, "pen").apply { deleteRecursively(); writeText("") }
        val view = PenCanvasView(ctx, {}, {}).apply { strokes += stroke(1) }
        val lastSaved = mutableIntStateOf(0)
        val sync = mutableStateOf(PenStore.Sync.Saved)
        notebookEditorSaveNow(page, view, mutableSetOf(), mutableStateOf(true), mutableIntStateOf(1), lastSaved, sync, ctx)
        assertEquals(PenStore.Sync.Saving, sync.value)
        assertEquals(0, lastSaved.intValue)
    }

    @Test
    fun automaticInkTakesTheThemesInkWhenAPageIsRead() {
        val ink = 0xFFE8EAEE.toInt()
        val read = PenFormat.decode(PenFormat.encode(listOf(stroke(1, auto = true), stroke(2))), ink)
        assertEquals(listOf(ink, 0xFF1E4FD8.toInt()), read.map { it.stroke.brush.colorIntArgb })
        assertEquals(listOf(50f, 60f), read[1].stroke.inputs[1].let { listOf(it.x, it.y) })
    }

    @Test
    fun theEraserTakesWholeStrokesAndUndoPutsThemBack() {
        var changes = 0
        val view = PenCanvasView(ctx, { changes++ }, {})
        view.layout(0, 0, 1000, 1414)
        fun touch(action: Int, x: Float, y: Float) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0).also { it.source = android.view.InputDevice.SOURCE_TOUCHSCREEN })
        touch(MotionEvent.ACTION_DOWN, 200f, 200f); touch(MotionEvent.ACTION_MOVE, 400f, 400f); touch(MotionEvent.ACTION_UP, 400f, 400f)
        assertEquals(1, view.strokes.size)
        view.tool = PenTool.Eraser
        // A touch beside the stroke leaves it; one on its line takes it.
        touch(MotionEvent.ACTION_DOWN, 600f, 200f); touch(MotionEvent.ACTION_UP, 600f, 200f)
        assertEquals(1, view.strokes.size)
        touch(MotionEvent.ACTION_DOWN, 300f, 300f); touch(MotionEvent.ACTION_UP, 300f, 300f)
        assertEquals(0, view.strokes.size)
        view.undo()
        assertEquals(1, view.strokes.size)
        view.redo()
        assertEquals(0, view.strokes.size)
        assertEquals(4, changes)
    }

    @Test
    fun finishedShapesAreDrawnAgainOnEveryFrame() {
        val view = FinishedShapesView(ctx, InkShapeWorkflow(CanvasStrokeRenderer.create()))
        view.layout(0, 0, 100, 100)
        view.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        assertFalse(view.isDirty)
        // One frame, run by hand (attached, the callback posts itself forever under Robolectric).
        view.choreographerCallback.doFrame(16_000_000L)
        assertEquals(16L, view.animationFrameElapsedTimeMillis)
        assertTrue(view.isDirty)
    }
}
