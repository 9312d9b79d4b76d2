/*
 * Hosts a handwriting page: a page layer paints the paper and committed strokes underneath an
 * InProgressStrokesView, which renders the stroke still being drawn. onTouchEvent sorts each
 * gesture into a Mode (draw, erase, pan or pinch). Drawn strokes go to the live layer with
 * viewToWorld, so their geometry lands in page units; when the live layer reports them finished,
 * they move into strokes and are recorded as an undo Step. Erasing, panning and pinching act
 * directly on strokes, panX/panY and zoom, and apply() rebuilds worldToView and viewToWorld, which
 * both input and painting read. thumbnail() reuses the same paper and stroke painting with a plain
 * scale.
 */
package app.renvatia.pen

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.graphics.toArgb
import androidx.ink.authoring.InProgressStrokeId
import androidx.ink.authoring.InProgressStrokesFinishedListener
import androidx.ink.authoring.InProgressStrokesView
import androidx.ink.brush.Brush
import androidx.ink.geometry.ImmutableParallelogram
import androidx.ink.geometry.ImmutableVec
import androidx.ink.rendering.android.canvas.CanvasStrokeRenderer
import androidx.ink.strokes.Stroke
import androidx.input.motionprediction.MotionEventPredictor
import app.renvatia.ui.PenPalette
import app.renvatia.ui.PenPaper
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.random.Random

/** The fast path. [InProgressStrokesView] paints ink from the very first
 *  sample; finished strokes move into the page layer, which owns geometry,
 *  zoom and export. Coordinates stay in units of one fixed 1000 × 1414 page. */
@SuppressLint("ViewConstructor")
class PenCanvasView(
    context: Context,
    /** Called when strokes change through drawing, erasing, undo or redo. */
    private val onChanged: () -> Unit,
    /** Called on the first stylus contact while finger drawing is on. */
    private val onStylus: () -> Unit,
) : FrameLayout(context) {

    // ── state ────────────────────────────────────────────────────────────
    var tool: PenTool = PenTool.Pen
    /**
     * With zero, brushNow uses autoInk and flags Pen and Marker strokes as automatic.
     */
    var inkArgb: Int = 0                     // 0 = auto (theme ink)
    /**
     * Zero falls through to the theme's first highlight colour, then to the resolved ink; see
     * brushNow.
     */
    var highlightArgb: Int = 0
    /**
     * Base width in page units: Pen uses it as is, Marker multiplies it by 2.4 and Highlighter by
     * 7, and the eraser adds it to its half-width.
     */
    var size: Float = 2.6f
    /**
     * Cleared by the first stylus or eraser-tip contact; while false, a finger pans instead of
     * drawing.
     */
    var fingerDraws: Boolean = true
    /**
     * Null and the same instance are ignored, so setting the current theme again does no work and
     * recolours nothing.
     */
    var theme: PenPaper? = null
        set(value) {
            if (value == null || value === field) return
            field = value
            val ink = value.ink.toArgb()
            // Each committed stroke is replaced in place by its inInk copy for the new theme's
            // ink.
            for (i in strokes.indices) strokes[i] = strokes[i].inInk(ink)
            page.invalidate()
        }
    /**
     * Changing the paper only repaints; strokes are untouched.
     */
    var paper: Paper = Paper.Lined
        set(value) { field = value; page.invalidate() }

    /**
     * Committed strokes in paint order; later entries are drawn over earlier ones.
     */
    val strokes = mutableListOf<PenStroke>()
    /**
     * Each Step holds what one gesture added and removed; push caps this deque at 200 entries.
     */
    private val undo = ArrayDeque<Step>()
    private val redo = ArrayDeque<Step>()
    private val renderer = CanvasStrokeRenderer.create()

    /**
     * undo takes added away and restores removed, and redo does the reverse. A finished batch
     * fills only added, and an eraser sweep fills only removed.
     */
    class Step(val added: List<PenStroke>, val removed: List<PenStroke>)

    /**
     * The theme's ink when a theme is set, otherwise the current PenPalette's ink.
     */
    val autoInk: Int get() = (theme ?: PenPalette.current).ink.toArgb()

    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()

    // ── view hierarchy ───────────────────────────────────────────────────
    private val page = PageLayer(context)
    /**
     * Added after the page, so it sits on top and shows in-progress ink above the committed
     * strokes.
     */
    private val live = InProgressStrokesView(context)

    init {
        addView(page, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(live, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Finished strokes may arrive several at once, and the whole batch becomes one undo Step.
        live.addFinishedStrokesListener(object : InProgressStrokesFinishedListener {
            override fun onStrokesFinished(strokes: Map<InProgressStrokeId, Stroke>) {
                // Reads back the brush and Boolean recorded at ACTION_DOWN and removes the entry;
                // a missing entry falls back to Pen with false. Each stroke gets a random Long as
                // its first argument.
                val added = strokes.map { entry ->
                    val (pen, highlighter) = started.remove(entry.key) ?: (PenBrush.Pen to false)
                    // Finished strokes are in world coordinates, like every
                    // other stroke the page layer draws.
                    PenStroke(Random.nextLong(), pen, entry.value, highlighter)
                }
                // The strokes are added and invalidated before the live copies are removed, so
                // they are already in the page layer's list when they leave the live layer.
                this@PenCanvasView.strokes += added
                page.invalidate()
                // The page layer draws them now; drop them from the live layer.
                live.removeFinishedStrokes(strokes.keys)
                // push also clears redo and calls onChanged.
                push(Step(added, emptyList()))
            }
        })
        // Initialise the live layer up front rather than on first contact.
        live.eagerInit()
    }

    // ── input ────────────────────────────────────────────────────────────
    private val predictor = MotionEventPredictor.newInstance(this)

    /** Page-to-screen transform and its inverse, shared by input and the
     *  page layer so geometry has exactly one home. */
    private val worldToView = Matrix()
    /**
     * Maps touch positions to page units; startStroke and eraseTo both use it.
     */
    private val viewToWorld = Matrix()
    private val identity = Matrix()   // stroke-to-world: strokes live in world space

    /**
     * Multiplier on fit, kept between 1 and 6 by pinch; the page scale is always fit * zoom.
     */
    private var zoom = 1f
    private var fit = 1f              // fit scale, set on layout
    /**
     * View-pixel offset of the page's top-left corner, kept in range by clamp.
     */
    private var panX = 0f
    private var panY = 0f

    /**
     * Set on ACTION_DOWN and changed by pointer events; ACTION_MOVE dispatches on it, and
     * ACTION_UP or ACTION_CANCEL returns it to None.
     */
    enum class Mode { None, Draw, Erase, Pan, Pinch }
    private var mode = Mode.None
    /**
     * The live stroke being drawn; null outside Draw and after a finger draw turns into a pinch.
     */
    private var drawId: InProgressStrokeId? = null
    private var drawPointer = -1
    private var drawStylus = false                 // current stroke is drawn by a pen
    /**
     * Brush kind and flag for each live stroke, keyed by the id from startStroke. It is read back
     * when the stroke finishes and removed when the stroke is cancelled.
     */
    private val started = mutableMapOf<InProgressStrokeId, Pair<PenBrush, Boolean>>()

    private var lastX = 0f
    private var lastY = 0f

    // strokes removed by the current eraser sweep, and the ring position
    // in view coordinates
    private val erased = mutableListOf<PenStroke>()
    /**
     * Non-null only during an eraser sweep; PageLayer draws the ring there while it is set.
     */
    private var eraserAt: Pair<Float, Float>? = null

    // pinch is tracked apart from [lastX] so a zoom can never corrupt a pan
    private var pinchDist = 0f
    private var pinchMidX = 0f
    private var pinchMidY = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // oldw is 0 only on the first layout, which is the only time the page is top-anchored
        // here.
        layoutPage(isFirst = oldw == 0)
    }

    /**
     * Neither the page layer nor the live layer ever receives a MotionEvent, so every gesture runs
     * through onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true  // one view owns all input

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Used by ACTION_DOWN and ACTION_POINTER_UP; ACTION_MOVE ignores it.
        val i = ev.actionIndex
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps an enclosing scroller from taking over the gesture once it has begun.
                parent?.requestDisallowInterceptTouchEvent(true)
                predictor.record(ev)
                val type = ev.getToolType(i)
                val isPen = type == MotionEvent.TOOL_TYPE_STYLUS ||
                    type == MotionEvent.TOOL_TYPE_ERASER
                // A pen on the glass turns the finger from draw-anywhere
                // to handrest mode - the first pen contact ever made.
                if (isPen && fingerDraws) {
                    // With fingerDraws now false, later pen contacts skip this block, and onStylus
                    // is not called again unless fingerDraws is set back to true.
                    fingerDraws = false
                    onStylus()
                }
                // A pen or mouse may always draw. A finger draws only while
                // it is still allowed to.
                val mayDraw = (isPen || type == MotionEvent.TOOL_TYPE_MOUSE || fingerDraws) &&
                    tool != PenTool.Hand
                // Pen-on-press inversion: with the barrel button held or the
                // eraser end down, strokes ERASE no matter which tool is selected.
                val inverted = type == MotionEvent.TOOL_TYPE_ERASER ||
                    (isPen && ev.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0)
                // With the Hand tool, mayDraw is false, so even an inverted pen pans.
                val erase = inverted || tool == PenTool.Eraser
                if (mayDraw) {
                    // Deliver moves as they arrive, not batched per frame.
                    requestUnbufferedDispatch(ev)
                }
                // lastX/lastY start at the contact point, so the first eraseTo sweeps a
                // zero-length segment that the end padding turns into a dot-sized eraser.
                if (mayDraw && erase) {
                    mode = Mode.Erase
                    erased.clear()
                    lastX = ev.x; lastY = ev.y
                    eraseTo(lastX, lastY)
                } else if (mayDraw) {
                    // A Triple of the PenBrush kind, the ink Brush and the flag that is stored in
                    // started.
                    val stroke = brushNow()
                    mode = Mode.Draw
                    drawPointer = ev.getPointerId(i)
                    drawStylus = isPen
                    // viewToWorld turns touch pixels into page units, and identity keeps the
                    // stroke's own coordinates equal to them.
                    val id = live.startStroke(ev, drawPointer, stroke.second, viewToWorld, identity)
                    drawId = id
                    started[id] = stroke.first to stroke.third
                } else {
                    // A finger while finger drawing is off, or any pointer with the Hand tool,
                    // pans the page.
                    mode = Mode.Pan
                    lastX = ev.x; lastY = ev.y
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // A stylus mid-stroke or an eraser sweep outranks a second
                // finger: the other hand must never abandon them.
                if (mode == Mode.Draw && drawStylus || mode == Mode.Erase) return true
                // Reaching here in Draw means a finger, not a stylus, is drawing.
                if (mode == Mode.Draw) {
                    // A finger draw that gains a second finger becomes a
                    // pinch and must not leave an ink stroke behind.
                    drawId?.let { live.cancelStroke(it, ev); started.remove(it) }
                    drawId = null
                }
                // startPinch reads pointers 0 and 1; a pan that gains a second finger also becomes
                // a pinch.
                if (ev.pointerCount >= 2) {
                    mode = Mode.Pinch
                    startPinch(ev)
                }
            }

            MotionEvent.ACTION_MOVE -> when (mode) {
                Mode.Draw -> {
                    // The prediction is fed into the same stroke as the real samples.
                    predictor.record(ev)
                    // Moves after a cancelled draw, or events that no longer carry the drawing
                    // pointer, are ignored.
                    val id = drawId ?: return true
                    if (ev.findPointerIndex(drawPointer) < 0) return true
                    // predict may return null; a prediction is handed to the live layer along with
                    // the real samples and recycled afterwards.
                    val prediction = predictor.predict()
                    live.addToStroke(ev, drawPointer, id, prediction)
                    prediction?.recycle()
                }
                Mode.Erase -> {
                    // Historical samples are swept in order, so a fast motion erases along its
                    // whole path rather than only at the ends of frames.
                    for (h in 0 until ev.historySize) eraseTo(ev.getHistoricalX(h), ev.getHistoricalY(h))
                    eraseTo(ev.x, ev.y)
                }
                // A Pinch left with one pointer waits here until ACTION_POINTER_UP moves it to
                // Pan.
                Mode.Pinch -> if (ev.pointerCount >= 2) pinch(ev)
                Mode.Pan -> {
                    // Moves the page by the finger's delta in view pixels; clamp may cancel part
                    // of that at the edges.
                    panX += ev.x - lastX; panY += ev.y - lastY
                    lastX = ev.x; lastY = ev.y
                    clamp(); apply()
                }
                Mode.None -> Unit
            }

            MotionEvent.ACTION_POINTER_UP -> {
                if (mode == Mode.Pinch) {
                    // Relocate the single survivor FIRST - hopping to
                    // Pan anchored at pointer 0 teleports the page when
                    // it is pointer 1 that survives.
                    val survivor = if (i == 0) 1 else 0
                    mode = Mode.Pan
                    lastX = ev.getX(survivor); lastY = ev.getY(survivor)
                } else if (mode == Mode.Draw && ev.getPointerId(i) == drawPointer) {
                    drawId?.let { live.finishStroke(ev, drawPointer, it) }
                    drawId = null
                    mode = Mode.None
                }
            }

            MotionEvent.ACTION_UP -> {
                when (mode) {
                    // finishStroke leads to the finished listener above, which commits the stroke
                    // and pushes its Step.
                    Mode.Draw -> drawId?.let { live.finishStroke(ev, drawPointer, it) }
                    Mode.Erase -> {
                        // Net effect matters, not every segment in between.
                        if (erased.isNotEmpty()) push(Step(emptyList(), erased.toList()))
                        erased.clear()
                        eraserAt = null
                        page.invalidate()         // drop the eraser ring
                    }
                    else -> Unit
                }
                drawId = null
                mode = Mode.None
            }

            MotionEvent.ACTION_CANCEL -> {
                drawId?.let { live.cancelStroke(it, ev); started.remove(it) }
                drawId = null
                // Put back what the eraser took: the gesture never completed.
                if (erased.isNotEmpty()) {
                    // Erased strokes return at the end of strokes, and no Step is pushed.
                    strokes += erased; erased.clear(); page.invalidate()
                }
                eraserAt = null
                mode = Mode.None
            }
        }
        return true
    }

    /** What the next stroke would be made of, from the current tool
     *  settings - used when a stroke starts. */
    private fun brushNow(): Triple<PenBrush, Brush, Boolean> {
        // The resolved colour: inkArgb when it is set, otherwise autoInk.
        var argb = if (inkArgb == 0) autoInk else inkArgb
        val auto = inkArgb == 0
        return when (tool) {
            PenTool.Marker -> {
                val b = PenBrush.Marker
                // The Boolean is true only when the ink was automatic.
                Triple(b, penBrush(b, argb, size * 2.4f), auto)
            }
            PenTool.Highlighter -> {
                val b = PenBrush.Highlighter
                // A set highlight colour wins, then the theme's first
                // highlight, then the ink.
                argb = highlightArgb.takeIf { it != 0 }
                    ?: theme?.highlights?.first()?.toArgb() ?: argb
                // Highlighter strokes are never flagged automatic. Example: highlightArgb 0 and no
                // theme leave argb at the resolved ink.
                Triple(b, penBrush(b, argb, size * 7f), false)
            }
            else -> {
                val b = PenBrush.Pen
                Triple(b, penBrush(b, argb, size), auto)
            }
        }
    }

    /** Replaces the strokes with [list], recoloured to the current auto ink. */
    fun mergeIn(list: List<PenStroke>) {
        // Unlike show, this keeps the undo and redo history, any live stroke and the view
        // position, and it does not call onChanged.
        strokes.clear()
        strokes += list.map { it.inInk(autoInk) }
        page.invalidate()
    }

    /**
     * Any unfinished live stroke is cancelled, and the strokes, history, zoom and pan are all
     * reset before the new page is laid out.
     */
    fun show(list: List<PenStroke>, paper: Paper) {
        live.cancelUnfinishedStrokes()
        started.clear()
        drawId = null
        mode = Mode.None
        strokes.clear()
        strokes += list.map { it.inInk(autoInk) }
        undo.clear(); redo.clear()
        this.paper = paper
        zoom = 1f; panX = 0f; panY = 0f     // a new page opens fitted
        // isFirst anchors the top at the margin before clamp runs.
        layoutPage(isFirst = true); page.invalidate()
    }

    fun undo() {
        // With an empty history this does nothing and calls nothing.
        val step = undo.removeLastOrNull() ?: return
        // Restored strokes are appended, so after undoing an erase they paint above strokes that
        // were drawn later.
        strokes.removeAll(step.added.toSet())
        strokes.addAll(step.removed)
        redo.addLast(step)
        page.invalidate(); onChanged()
    }

    /**
     * Mirrors undo; because push clears redo, a new stroke or sweep ends any redo chain.
     */
    fun redo() {
        val step = redo.removeLastOrNull() ?: return
        strokes.removeAll(step.removed.toSet())
        strokes.addAll(step.added)
        undo.addLast(step)
        page.invalidate(); onChanged()
    }

    /** Renders the page and its strokes into a bitmap [width] pixels wide. */
    fun thumbnail(width: Int = 320): Bitmap {
        // Keeps the 1000 × 1414 page ratio: width 320 gives 452 rows (452.48 truncated).
        val h = (width * 1414f / 1000f).toInt()
        val bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val m = Matrix().apply { setScale(width / 1000f, width / 1000f) }  // page coords straight into the small canvas
        drawPaper(canvas, m)
        // Only paper and strokes are drawn here, with no desk, shadow or eraser ring.
        for (stroke in strokes) drawStroke(canvas, stroke.stroke, m)
        return bitmap
    }

    // ── geometry ─────────────────────────────────────────────────────────
    private fun apply() {
        // Scale first, then translate: page point (x, y) lands at (x·s + panX, y·s + panY).
        val s = fit * zoom
        worldToView.setScale(s, s); worldToView.postTranslate(panX, panY)
        // The inverse is rebuilt on every change, so input mapping matches what is painted.
        worldToView.invert(viewToWorld)
        page.invalidate()
    }

    private fun push(step: Step) {
        undo.addLast(step)
        // Past 200 steps the oldest is dropped, and that gesture can no longer be undone.
        if (undo.size > 200) undo.removeFirst()
        redo.clear()
        onChanged()
    }

    private fun clamp() {
        val s = fit * zoom
        val pageW = 1000f * s
        val pageH = 1414f * s
        // A page narrower than the view is centred; a wider one may slide until at most 5% of the
        // view shows past either side edge.
        panX = if (pageW <= width) (width - pageW) / 2f
               else panX.coerceIn(width - pageW - width * .05f, width * .05f)
        // Vertically the same, except that up to 15% of the height may show below the page's
        // bottom edge.
        panY = if (pageH <= height) (height - pageH) / 2f
               else panY.coerceIn(height - pageH - height * .15f, height * .05f)
    }

    private fun layoutPage(isFirst: Boolean = false) {
        // Before the first layout there is no size to fit to.
        if (width == 0) return
        // Example: a 2000 × 1000 view gives margin 50, a width fit of 1.9 and a height cap of
        // 1500/1414 ≈ 1.061, so fit ≈ 1.061 and the page is about 1061 × 1500 px.
        val margin = width * .025f
        // Fit the width inside the margins, but never let the page grow
        // taller than one and a half views.
        fit = minOf(
            (width - 2 * margin) / 1000f,
            (height * 1.5f) / 1414f,
        )
        // Top-anchor the FIRST opening only. Later resizes must not snap a
        // scrolled page back to the top.
        if (isFirst) panY = margin
        // When the whole page fits vertically, clamp centres it and overrides the top anchor; in
        // the example above, the page is taller than the view, so panY 50 stays.
        clamp(); apply()
    }

    /** Erases every stroke covered by the segment swept from the last point
     *  to ([x], [y]), widened by the eraser's half-width. */
    private fun eraseTo(x: Float, y: Float) {
        // Previous and current positions, mapped from view pixels into page units.
        val p = floatArrayOf(lastX, lastY, x, y).also(viewToWorld::mapPoints)
        // Half-width in page units: size plus 9 view pixels converted by the current scale.
        // Example: size 2.6, fit 1 and zoom 2 give 2.6 + 4.5 = 7.1.
        val halfThick = (size + 9f / (fit * zoom)) * 1.0f
        // The vector from the new point to the previous one; its length and angle shape the
        // parallelogram.
        val half = floatArrayOf(p[0] - p[2], p[1] - p[3])
        val length = hypot(half[0], half[1]) + halfThick * 2f
        // Padding both ends by the half-width lets a single dot erase too.
        val width = halfThick * 2f
        // Centred on the segment's midpoint with no shear; the angle is atan2 of that vector,
        // in radians.
        val shape = ImmutableParallelogram.fromCenterDimensionsRotationAndShear(
            ImmutableVec((p[0] + p[2]) / 2f, (p[1] + p[3]) / 2f),
            length, width,
            atan2(half[1], half[0]),
            0f,
        )

        // Each committed stroke's shape is checked against the swept parallelogram with
        // computeCoverageIsGreaterThan; strokes that pass are removed whole.
        val hit = strokes.filter { element ->
            element.stroke.shape.computeCoverageIsGreaterThan(shape, 0f)
        }
        if (hit.isNotEmpty()) {
            strokes.removeAll(hit.toSet())
            // Collected so that ACTION_UP can record the sweep as one Step and ACTION_CANCEL can
            // put the strokes back.
            erased += hit
        }
        // Advances the segment start, so the next call sweeps on from here.
        lastX = x; lastY = y
        // Stored in view coordinates for PageLayer's ring.
        eraserAt = x to y
        page.invalidate()
    }

    /** Zooms about the fingers' midpoint, clamped to 1×–6×. */
    private fun pinch(ev: MotionEvent) {
        // Floored at 1, so the next ratio never divides by zero when the fingers meet.
        val dist = hypot(
            (ev.getX(0) - ev.getX(1)), (ev.getY(0) - ev.getY(1)),
        ).coerceAtLeast(1f)
        val midX = (ev.getX(0) + ev.getX(1)) / 2f
        val midY = (ev.getY(0) + ev.getY(1)) / 2f
        // Scales by the change in finger distance since the last event. Example: zoom 1, 100 px
        // before and 150 px now give 1.5.
        val wanted = (zoom * dist / pinchDist).coerceIn(1f, 6f)
        // Zoom about the fingers, not the view centre.
        val k = wanted / zoom
        // Keeps the page point under the previous midpoint beneath the new midpoint. Example:
        // pinchMidX 500, panX 100, k 1.5 and a still midpoint give panX = 500 − 400 × 1.5 = −100.
        panX = midX - (pinchMidX - panX) * k
        panY = midY - (pinchMidY - panY) * k
        zoom = wanted
        // Stored on every event, so scaling is incremental from the last move rather than from the
        // start of the pinch.
        pinchDist = dist; pinchMidX = midX; pinchMidY = midY
        clamp(); apply()
    }

    /**
     * Seeds the baseline that pinch compares against, so the first move produces no jump.
     */
    private fun startPinch(ev: MotionEvent) {
        pinchDist = hypot((ev.getX(0) - ev.getX(1)), (ev.getY(0) - ev.getY(1))).coerceAtLeast(1f)
        pinchMidX = (ev.getX(0) + ev.getX(1)) / 2f
        pinchMidY = (ev.getY(0) + ev.getY(1)) / 2f
    }

    // ── rendering ────────────────────────────────────────────────────────
    private val paperPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Paper background in page space. One routine serves the live page
     *  and the thumbnail: the document never knows the screen. */
    private fun drawPaper(canvas: Canvas, m: Matrix) {
        val colors = theme ?: PenPalette.current
        // save and restore bracket the concat, so the caller's canvas state is unchanged
        // afterwards.
        canvas.save(); canvas.concat(m)
        paperPaint.color = colors.page.toArgb()
        canvas.drawRect(0f, 0f, 1000f, 1414f, paperPaint)
        linePaint.strokeWidth = 1.2f
        when (paper) {
            Paper.Lined -> {
                linePaint.color = colors.rule.toArgb()
                // Rules run every 44 units from 140 to 1372, 29 lines in all, each spanning x 40
                // to 960.
                var y = 140f
                while (y < 1374f) { canvas.drawLine(40f, y, 960f, y, linePaint); y += 44f }
                // The margin line.
                linePaint.color = colors.margin.toArgb()
                canvas.drawLine(110f, 60f, 110f, 1374f, linePaint)
            }
            Paper.Grid -> {
                linePaint.color = colors.rule.toArgb()
                var x = 40f
                // Columns run every 40 from 40 to 960 and rows from 40 to 1400; the columns stop
                // at 1374, while the last rows lie below that.
                while (x < 1000f) { canvas.drawLine(x, 40f, x, 1374f, linePaint); x += 40f }
                var y = 40f
                while (y < 1414f) { canvas.drawLine(40f, y, 960f, y, linePaint); y += 40f }
            }
            Paper.Dots -> {
                linePaint.color = colors.dot.toArgb()
                var y = 40f
                while (y < 1414f) {
                    var x = 40f
                    // A 24 × 35 lattice of dots with a radius of 2.2 units, reusing linePaint.
                    while (x < 1000f) { canvas.drawCircle(x, y, 2.2f, linePaint); x += 40f }
                    y += 40f
                }
            }
            Paper.Blank -> Unit
        }
        canvas.restore()
    }

    /** Draws one stroke with the given world-to-canvas transform. */
    private fun drawStroke(canvas: Canvas, stroke: Stroke, m: Matrix) {
        // restoreToCount returns the canvas to the saved state after the concat.
        val save = canvas.save()
        canvas.concat(m)
        renderer.draw(canvas, stroke, m)
        canvas.restoreToCount(save)
    }

    /** The opaque page, painted in WORLD coordinates so it pans and zooms
     *  with the strokes. It sits below the live ink layer. */
    inner class PageLayer(context: Context) : View(context) {
        private val shade = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * The eraser ring is a 3 px outline whose colour follows the palette's dot colour.
         */
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }

        override fun onDraw(canvas: Canvas) {
            val paper = theme ?: PenPalette.current
            canvas.drawColor(paper.desk.toArgb())             // the table around the page
            // Page corners are mapped to view pixels for the shadow rectangle.
            val corners = floatArrayOf(0f, 0f, 1000f, 1414f)
            worldToView.mapPoints(corners)
            shade.color = paper.desk.toArgb()
            // Offset 4 px right and 6 px down and painted before the paper, which covers all of it
            // but that offset.
            canvas.drawRect(corners[0] + 4f, corners[1] + 6f, corners[2] + 4f, corners[3] + 6f, shade)   // drop shadow
            drawPaper(canvas, worldToView)

            // Strokes paint in list order over the paper, using the same worldToView that input
            // inverts.
            for (stroke in strokes) drawStroke(canvas, stroke.stroke, worldToView)

            // Eraser ring in view coordinates: the eraser's half-width on
            // screen, the brush size scaled plus a fixed 9 px.
            eraserAt?.let { (x, y) ->
                ring.color = paper.dot.toArgb()
                // Matches eraseTo's half-width in view pixels, (size + 9/(fit·zoom)) × fit·zoom.
                // Example: size 2.6, fit 1 and zoom 2 give 14.2 px.
                val radius = zoom * (fit * size) + 9f
                canvas.drawCircle(x, y, radius, ring)
            }
        }
    }
}
