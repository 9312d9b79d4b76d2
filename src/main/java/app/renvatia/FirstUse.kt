/*
 * Wraps the app's content and lays first-use guidance over it for the signed-in account. FirstUse
 * fetches the account and, if the birth date is blank, shows BirthStep as an opaque full-screen
 * layer. Otherwise, if this account's seen flag is unset, it shows WelcomeSteps and then Tour. A
 * closed app lock in the content shows only after those steps, and Tour waits for the shell behind it.
 * Tour reads target rectangles from Coach.targets, cuts a lit hole in a scrim over each one, and
 * places an arrow and a TourBubble beside it. The needsBirth and phase states are keyed on the
 * user id, and the seen flag is written only when finish runs, after a skip or the end of the
 * tour.
 */
package app.renvatia

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import app.renvatia.ui.AppLock
import app.renvatia.ui.C
import app.renvatia.ui.Radii
import app.renvatia.ui.S
import app.renvatia.ui.ToolTone
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.Coach
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.ThemeArt
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * First-use guidance.
 * - Account without birth date -> full-screen block + date field
 * - account with birth date and unseen flag -> Welcome, then Tour
 */
@Composable
fun FirstUse(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val uid = RenvaTiaAuth.userId(ctx)
    // Both states are keyed on uid, so switching accounts resets them to no birth step and no
    // phase until the effect below decides again.
    val needsBirth = remember(uid) { mutableStateOf(false) }
    val phase = remember(uid) { mutableStateOf(Phase.None) }

    // The seen flag is written only when there is a user id, but the overlay always closes.
    fun finish() {
        if (uid != null) markSeen(ctx, uid)
        phase.value = Phase.None
    }

    // The effect restarts whenever uid changes, which cancels a fetch still running for the
    // previous account.
    LaunchedEffect(uid) {
        val u = uid ?: return@LaunchedEffect
        // Any failure other than cancellation counts as "birth date present", so a network error
        // never traps the user on the birth screen. The user may then get the Welcome steps
        // instead. Cancellation is rethrown so the coroutine still stops.
        val needs = try {
            SettingsApi.account(ctx).birthDate.isNullOrBlank()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // The id is read again after the suspending call. If the account changed during the fetch,
        // the result belongs to the old account and is dropped.
        if (RenvaTiaAuth.userId(ctx) != u) return@LaunchedEffect
        needsBirth.value = needs
        // Welcome appears only when no birth step is needed and the per-account flag is unset.
        if (!needs && !seen(ctx, u)) phase.value = Phase.Welcome
    }

    // A replay request re-triggers the welcome steps
    val replay by Coach.replay
    val replayAtStart = remember(uid) { Coach.replay.intValue }
    // The effect runs again each time the replay counter changes. The check ignores the value
    // the counter had when this account's shell started (a replay asked for earlier in the
    // process). This path does not check the seen flag, so a replay always shows the steps
    // unless the birth step is up.
    LaunchedEffect(replay) {
        if (replay > replayAtStart && !needsBirth.value) phase.value = Phase.Welcome
    }

    // content is composed first, so each overlay below stacks on top of it in the Box. The steps
    // come before the app lock: while the lock is closed, its screen (inside content) waits for them.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val steps = needsBirth.value || phase.value == Phase.Welcome
        if (!steps || AppLock.session.canEnter) content()
        // The birth step takes precedence over any phase, so Welcome and Tour never show while the
        // birth date is missing.
        when {
            needsBirth.value -> BirthStep {
                needsBirth.value = false
                if (uid != null && !seen(ctx, uid)) phase.value = Phase.Welcome
            }
            // Skipping calls finish and marks the account seen. Reaching the end only moves on to
            // Tour, so the flag is written when the tour ends. If the app closes mid-tour, the
            // welcome returns next time.
            phase.value == Phase.Welcome -> WelcomeSteps(
                onSkip = ::finish,
                onDone = { phase.value = Phase.Tour },
            )
            // The tour goes over the shell once the lock has let the account in and the shell has
            // put up its targets.
            phase.value == Phase.Tour && Coach.targets.isNotEmpty() -> Tour(::finish)
        }
    }
}

/** Full-screen welcome steps with art, shown once per account. */
@Composable
fun WelcomeSteps(onSkip: () -> Unit, onDone: () -> Unit) {
    // A fixed list of five pages is rebuilt on every composition. Only i is remembered.
    val steps = listOf(
        Page(
            R.drawable.game_onboard_welcome,
            R.string.onboard_welcomeTitle,
            R.string.onboard_welcomeBody,
        ),
        Page(
            R.drawable.game_onboard_pin,
            R.string.onboard_pinTitle,
            R.string.onboard_pinBody,
        ),
        Page(
            R.drawable.game_onboard_chat,
            R.string.onboard_chatTitle,
            R.string.onboard_chatBody,
        ),
        Page(
            R.drawable.game_onboard_friends,
            R.string.onboard_friendsTitle,
            R.string.onboard_friendsBody,
        ),
        Page(
            R.drawable.game_onboard_ready,
            R.string.onboard_readyTitle,
            R.string.onboard_readyBody,
        ),
    )
    // The index starts at 0 and only the Next button moves it. It never passes lastIndex, because
    // on the last page the button calls onDone instead.
    val i = remember { mutableIntStateOf(0) }
    val s = steps[i.intValue]
    val last = i.intValue == steps.lastIndex
    // Full-screen overlay absorbs all touches
    Box(
        Modifier
            .fillMaxSize()
            .background(ToolTone.scrim.copy(alpha = 0.55f))
            .blockTouches()
            .padding(S.lg),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 440dp wide and fills narrower screens.
        Column(
            Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .chunky(radius = 24.dp)
                .padding(S.lg)
                .testTag("first-use-welcome"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ThemeArt(s.art, Modifier.size(180.dp))
            Text(stringResource(s.title), style = Txt.h2, color = C.ink, textAlign = TextAlign.Center, modifier = Modifier.padding(top = S.md))
            Text(stringResource(s.body), style = Txt.body, color = C.muted, textAlign = TextAlign.Center, modifier = Modifier.padding(top = S.sm))
            // Stepper dots
            Row(
                Modifier.padding(vertical = S.md),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The current step's dot is drawn as a 20dp pill and the others as 6dp dots.
                steps.indices.forEach { k ->
                    Box(
                        Modifier
                            .size(width = if (k == i.intValue) 20.dp else 6.dp, height = 6.dp)
                            .clip(Radii.pill)
                            .background(if (k == i.intValue) C.blue else C.border),
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                SmallButton(stringResource(R.string.onboard_skip), onSkip)
                Spacer(Modifier.weight(1f))
                // On the last page the button reads Start and hands off to onDone. On every other
                // page it advances by one.
                SmallButton(
                    stringResource(if (last) R.string.onboard_start else R.string.onboard_next),
                    selected = true,
                    onClick = { if (last) onDone() else i.intValue += 1 },
                )
            }
        }
    }
}

/** Swallow all pointer input so the screen behind the overlay stays passive. */
private fun Modifier.blockTouches(): Modifier =
    this.clickable(interactionSource = MutableInteractionSource(), indication = null) {}

/**
 * Walks the user through the stops whose keys currently have a rectangle in Coach.targets. i
 * indexes that filtered list, not stops. For each stop it dims the screen, clears a padded rounded
 * hole over the target, and places a bobbing arrow and a bubble wherever there is room. Stops it
 * cannot point at are skipped, and onDone is called when the list is empty or exhausted.
 */
@Composable
fun Tour(onDone: () -> Unit) {
    val stops = listOf(
        Stop("tabs", R.string.onboard_coachTabs),
        Stop("chat", R.string.onboard_coachChat),
        Stop("avatar", R.string.onboard_coachAvatar),
    )
    // The list is filtered again on every composition, so a target that registers or disappears
    // later shifts which stop a given i refers to.
    val active = stops.filter { Coach.targets[it.key] != null }
    val i = remember { mutableIntStateOf(0) }
    // onDone runs from an effect after composition, not during it. The early return leaves nothing
    // drawn for that frame.
    if (active.isEmpty() || i.intValue >= active.size) {
        LaunchedEffect(Unit) { onDone() }
        return
    }
    val stop = active[i.intValue]
    val rect = Coach.targets[stop.key] ?: return
    // root and box stay zero until the first layout pass. Until then the hole ignores the overlay
    // offset and the placement block below is skipped.
    val root = remember { mutableStateOf(Offset.Zero) }
    val box = remember { mutableStateOf(Size.Zero) }
    val density = LocalDensity.current
    // The hole is the target rectangle translated into overlay space and grown by this pad on
    // every side. With pad 16px, target (100,500,300,560) and root (0,0), the hole is
    // (84,484,316,576). Subtracting root assumes the target rect is in root coordinates.
    val pad = with(density) { 8.dp.toPx() }

    // Highlight box in overlay coordinates
    val hole = Rect(
        left = rect.left - root.value.x - pad,
        top = rect.top - root.value.y - pad,
        right = rect.right - root.value.x + pad,
        bottom = rect.bottom - root.value.y + pad,
    )
    // The vertical room needed is 72dp for the arrow plus 200dp for the bubble.
    val bubbleH = with(density) { (72 + 200).dp.toPx() }
    // Worked at density 2: bubbleH is 544px. With a box height of 1600 and hole.bottom 576, the
    // space below is 1024, so nearBottom is false. With hole.top 484, nearTop is true.
    val nearBottom = box.value.height - hole.bottom < bubbleH
    val nearTop = hole.top < bubbleH
    val showAbove = nearBottom && nearTop // no room above or below: place beside the target
    // shown picks the side with more space. In the example, 1024 >= 484, so the arrow and bubble
    // go below the hole.
    val shown = !showAbove && box.value.height - hole.bottom >= hole.top // below vs above

    // Arrow bob
    val tr = rememberInfiniteTransition(label = "coach")
    // bob swings between 0 and 10px every 600ms and back. It is added to the arrow's offset in the
    // direction away from the target.
    val bob by tr.animateFloat(
        initialValue = 0f,
        targetValue = 10f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "bob",
    )

    // Records the overlay's bounds in root coordinates. The state writes trigger a recomposition
    // with the real geometry.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { c ->
                val r = c.findRootCoordinates().localBoundingBoxOf(c)
                // The overlay's offset within the root is subtracted from the target rect to
                // produce the hole.
                root.value = r.topLeft
                box.value = r.size
            }
            .blockTouches()
            .testTag("first-use-tour"),
    ) {
        // An offscreen layer is needed so BlendMode.Clear erases only this canvas's scrim pixels.
        // The app content under the hole then shows through.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            drawRect(ToolTone.scrim.copy(alpha = 0.6f))
            // Cut out hole and outline the target
            val radius = 16.dp.toPx()
            // This clear and the outline below use the same rounded rect, so the stroke traces the
            // edge of the cut-out exactly.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = Offset(hole.left, hole.top),
                size = Size(hole.width, hole.height),
                cornerRadius = CornerRadius(radius, radius),
                blendMode = BlendMode.Clear,
            )
            drawRoundRect(
                color = ToolTone.onScrim.copy(alpha = 0.85f),
                topLeft = Offset(hole.left, hole.top),
                size = Size(hole.width, hole.height),
                cornerRadius = CornerRadius(radius, radius),
                style = Stroke(2.dp.toPx()),
            )
        }

        // Placement waits until the overlay has a measured height.
        if (box.value.height > 0f) {
            // Target must be on screen and not degenerate
            val offscreen = hole.right - pad <= 0f || hole.bottom - pad <= 0f ||
                hole.left + pad >= box.value.width || hole.top + pad >= box.value.height
            // Both sizes have the pad on each side taken off again.
            val degenerate = hole.width - 2 * pad <= 1f || hole.height - 2 * pad <= 1f
            if (offscreen || degenerate) {
                // Stops without usable geometry would otherwise freeze the Tour
                // forever, trapping the user. Skip the stop — a tour we can't
                // point at is one we can't finish.
                LaunchedEffect(i.intValue) {
                    if (i.intValue == active.lastIndex) onDone() else i.intValue += 1
                }
            } else {
                // Arrow plus bubble
                val arrowH = 72.dp
                // In the side placement, the arrow box is arrowH wide and arrowW tall, because the
                // art is turned 90° or 270°.
                val arrowW = 56.dp

                if (showAbove) {
                    // Horizontal pass: side with space
                    val rightSpace = box.value.width - hole.right
                    val leftSpace = hole.left
                    // arrowLeft is true when the right side has at least as much room. The arrow
                    // and bubble then go to the right of the hole.
                    val arrowLeft = rightSpace >= leftSpace
                    val gap = with(density) { 4.dp.toPx() }
                    // On the left side, the arrow's full width and the gap are subtracted from
                    // hole.left. Subtracting bob also moves it away from the target.
                    val arrowDx = if (arrowLeft) (hole.right + gap + bob) else
                        (hole.left - with(density) { arrowH.toPx() } - gap - bob)
                    // The arrow is centred on the overlay's vertical middle, not on the hole.
                    val arrowDy = box.value.height / 2f - with(density) { (arrowW / 2).toPx() }
                    Box(
                        Modifier
                            .offset { IntOffset(arrowDx.toInt(), arrowDy.toInt()) }
                            .size(arrowH, arrowW),
                    ) {
                        ThemeArt(
                            R.drawable.game_coach_arrow,
                            Modifier.fillMaxSize().rotate(if (arrowLeft) 270f else 90f),
                        )
                    }
                    // On the right, the bubble starts past the arrow plus 12dp. On the left, it
                    // starts at x = 0.
                    val bubbleLeft = if (arrowLeft) hole.right + with(density) { arrowH.toPx() } + with(density) { 12.dp.toPx() } else 0f
                    // The available width is what remains right of bubbleLeft minus S.lg. On the
                    // left, it is hole.left minus the arrow and 24dp.
                    val availW = if (arrowLeft) box.value.width - bubbleLeft - with(density) { S.lg.toPx() }
                    else hole.left - with(density) { arrowH.toPx() } - with(density) { 24.dp.toPx() }
                    // The 160dp floor wins when the space is smaller, so the bubble can then reach
                    // into the hole or past the edge.
                    val bubbleW = availW.coerceAtLeast(with(density) { 160.dp.toPx() })
                    // The column spans the full height with centred content, so the bubble sits at
                    // the same vertical middle as the arrow.
                    Column(
                        Modifier
                            .offset { IntOffset(bubbleLeft.toInt(), 0) }
                            .width(with(density) { bubbleW.toDp() })
                            .fillMaxHeight()
                            .padding(start = if (arrowLeft) 0.dp else S.lg),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                    ) { TourBubble(stop, i.intValue, active.size, onDone) { i.intValue += 1 } }
                } else {
                    // Vertical pass: arrow points down/up at target
                    val gap = with(density) { 4.dp.toPx() }
                    // Arrow box size in pixels
                    val arrowH = with(density) { 72.dp.toPx() }
                    val arrowW = with(density) { 56.dp.toPx() }
                    // The arrow is centred on the hole and clamped into the overlay.
                    // coerceAtLeast(0f) keeps the upper bound at or above 0 so coerceIn does not
                    // throw when the overlay is narrower than the arrow.
                    val arrowX = (hole.center.x - arrowW / 2f).coerceIn(0f, (box.value.width - arrowW).coerceAtLeast(0f))
                    // Below the hole, the arrow starts under it. Above, the arrow ends gap pixels
                    // over hole.top. In both cases bob pushes it further from the target.
                    val arrowY = if (shown) hole.bottom + gap + bob else hole.top - arrowH - gap - bob
                    // The art is left unrotated below the hole and turned 180° above it.
                    Box(
                        Modifier
                            .offset { IntOffset(arrowX.toInt(), arrowY.toInt()) }
                            .size(with(density) { arrowW.toDp() }, with(density) { arrowH.toDp() })
                            .rotate(if (shown) 0f else 180f),
                    ) { ThemeArt(R.drawable.game_coach_arrow, Modifier.fillMaxSize()) }
                    // Below placement puts the bubble 12dp under the arrow, capped so 200dp fits
                    // beneath, and floored at 0. At density 2: 576 + 144 + 24 = 744, which is
                    // under the cap of 1600 − 400 = 1200, so 744 stays.
                    val bubbleTop = if (shown) {
                        (hole.bottom + arrowH + with(density) { 12.dp.toPx() })
                            .coerceAtMost(box.value.height - with(density) { 200.dp.toPx() })
                            .coerceAtLeast(0f)
                            .toInt()
                    } else {
                        // This value is unused when the bubble sits above; that branch aligns to
                        // the bottom instead.
                        0
                    }
                    // Above the hole, bottom padding equals the distance from the overlay bottom
                    // to hole.top plus the arrow and 12dp. Example: (1600 − 1200) + 144 + 24 =
                    // 568px, so the bubble ends just over the arrow.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .then(
                                if (shown) Modifier.offset { IntOffset(0, bubbleTop) }
                                else Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = with(density) { (box.value.height - hole.top + arrowH + 12.dp.toPx()).coerceAtLeast(0f).toDp() }),
                            )
                            .padding(horizontal = S.lg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { TourBubble(stop, i.intValue, active.size, onDone) { i.intValue += 1 } }
                }
            }
        }
    }
}

/**
 * Skip calls onDone directly and ends the whole tour, not just this stop. The last stop's button
 * reads Done and also ends it.
 */
@Composable
private fun TourBubble(stop: Stop, index: Int, count: Int, onDone: () -> Unit, onNext: () -> Unit) {
    Column(
        Modifier.widthIn(max = 420.dp).fillMaxWidth().chunky(radius = 18.dp).padding(S.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // index is 0-based, so the label shows index + 1 out of count.
        Text(stringResource(R.string.onboard_step, (index + 1).toString(), count.toString()), style = Txt.xs, color = C.muted, fontWeight = FontWeight.Bold)
        Text(stringResource(stop.text), style = Txt.body, color = C.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        Row(Modifier.fillMaxWidth().padding(top = S.sm), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SmallButton(stringResource(R.string.onboard_skip), onDone)
            Spacer(Modifier.weight(1f))
            SmallButton(
                stringResource(if (index == count - 1) R.string.onboard_done else R.string.onboard_next),
                selected = true,
                onClick = { if (index == count - 1) onDone() else onNext() },
            )
        }
    }
}

// Birth date step

@Composable
fun BirthStep(onSaved: () -> Unit) {
    // Shows an opaque screen that collects a birth date and saves it through saveBirthDate.
    // FirstUse hides the screen only through onSaved.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled if BirthStep leaves composition.
    val scope = rememberCoroutineScope()
    // Holds the value chosen in the field. The save handler passes it on as iso.
    val picked = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Error text shown above the button. Picking a new date clears it.
    val msg = remember { mutableStateOf<String?>(null) }
    // The screen is opaque, swallows taps, and scrolls, so the content behind stays hidden and
    // inert on short screens.
    Column(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .blockTouches()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(S.lg)
            .testTag("first-use-birth"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(S.xl))
        ThemeArt(R.drawable.game_onboard_birthday, Modifier.size(170.dp))
        Text(stringResource(R.string.onboard_birthTitle), style = Txt.h2, color = C.ink, textAlign = TextAlign.Center, modifier = Modifier.padding(top = S.md))
        Text(
            stringResource(R.string.onboard_birthBody),
            style = Txt.body,
            color = C.muted,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = S.sm, bottom = S.lg),
        )
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            // The field is disabled while a save is running.
            BirthDateField(picked.value, enabled = !busy.value) { picked.value = it; msg.value = null }
            msg.value?.let { Text(it, style = Txt.sm, color = C.redText, modifier = Modifier.padding(bottom = S.sm)) }
            // busy is set before the save launches, which disables the button against repeated
            // taps. The null check repeats the enabled condition inside the handler.
            PrimaryButton(
                stringResource(R.string.common_save),
                onClick = {
                    val iso = picked.value ?: return@PrimaryButton
                    busy.value = true
                    scope.launch { saveBirthDate(ctx, iso, onSaved, msg, busy) }
                },
                enabled = picked.value != null && !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Name of the private SharedPreferences file that holds the seen flags.
 */
private const val PREFS = "first_use"

private fun prefs(ctx: android.content.Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)

/**
 * Each account has its own key, "done_" + uid. An absent key reads as false, so new accounts count
 * as unseen.
 */
private fun seen(ctx: android.content.Context, uid: String): Boolean =
    prefs(ctx).getBoolean("done_$uid", false)

private fun markSeen(ctx: android.content.Context, uid: String) {
    // apply writes to disk in the background, but the in-memory value changes at once, so the next
    // seen call already returns true.
    prefs(ctx).edit().putBoolean("done_$uid", true).apply()
}

/** Which first-use overlay shows over the content. */
private enum class Phase { None, Welcome, Tour }

/** One welcome page: its art, title and body. */
private data class Page(val art: Int, val title: Int, val body: Int)

/** One tour stop: the Coach target it points at and what it says. */
private data class Stop(val key: String, val text: Int)


/**
 * Saves the picked birth date to the account (PATCH /api/settings), then calls onSaved; a failure
 * shows its message. busy clears either way.
 */
private suspend fun saveBirthDate(
    ctx: Context,
    iso: String,
    onSaved: () -> Unit,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        SettingsApi.update(ctx, birthDate = iso)
        onSaved()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        msg.value = e.message ?: ctx.getString(R.string.common_somethingWentWrong)
    } finally {
        busy.value = false
    }
}
