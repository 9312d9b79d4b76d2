/*
 * Shows a shared calendar space's relationship counter and its wish list, with forms to edit and
 * plan wishes. Each panel loads its data in a LaunchedEffect keyed on the space, the signed-in
 * user, an outside refresh string and a local version counter. A successful write bumps the
 * version, which reloads the data. A result is dropped when the signed-in user changed while the
 * call ran. Wish writes go through one mutate helper guarded by a busy flag. The Content and Form
 * composables hold no server state and report every edit back through callbacks.
 */
package app.renvatia.ui

import android.app.DatePickerDialog
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SharedCalendarApi
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loads the relationship for the space and lets owners and editors set its start date with a
 * platform date picker. Load and save failures share one error line, and a 403 from either also
 * calls onForbidden.
 */
@Composable
internal fun SharedRelationshipPanel(
    space: SharedCalendarApi.Space,
    today: LocalDate,
    refresh: String,
    onForbidden: () -> Unit,
) {
    val context = LocalContext.current
    val owner = RenvaTiaAuth.userId(context)
    val scope = rememberCoroutineScope()
    // Keyed on space and user, so switching either clears the old relationship instead of showing
    // it under the new one.
    var relationship by remember(space.id, owner) {
        mutableStateOf<SharedCalendarApi.Relationship?>(null)
    }
    // Only ever incremented, after a successful save, so that the load effect below runs again and
    // shows the server's new counts.
    var version by remember { mutableStateOf(0) }
    var error by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // A change to any key cancels the running load and starts a new one, so only the latest load
    // can write state.
    LaunchedEffect(space.id, owner, refresh, version) {
        try {
            val loaded = SharedCalendarApi.relationship(context, space.id)
            // The user is read again after the suspend call; if it differs from the one captured
            // at composition, the result belongs to another account and is discarded.
            if (RenvaTiaAuth.userId(context) == owner) {
                relationship = loaded
                error = false
            }
        } catch (e: Exception) {
            // Cancellation from a key change or from leaving composition is rethrown so the
            // coroutine ends normally instead of showing an error.
            if (e is CancellationException) throw e
            error = true
            // The error flag is set before onForbidden, so the error text is already showing when
            // a 403 arrives.
            if ((e as? ApiClient.ApiException)?.status == 403) onForbidden()
        }
    }
    // Busy is folded into canEdit, so the edit button disappears while a save is in flight and a
    // second picker cannot start an overlapping save.
    val canEdit = space.role in setOf("owner", "editor") && !space.archived && !busy
    // The picker opens on today minus daysTogether, so a count of 30 presets the date 30 days
    // back; with nothing loaded it opens on today. The platform picker numbers months from zero,
    // hence the minus one when opening and the plus one in the callback.
    SharedRelationshipContent(
        relationship = relationship,
        canEdit = canEdit,
        onEdit = {
            val initial = relationship?.let { today.minusDays(it.daysTogether.toLong()) } ?: today
            DatePickerDialog(
                pickerContext(context),
                { _, year, month, day ->
                    busy = true
                    // Busy was set synchronously in the picker callback, before this coroutine
                    // starts, so canEdit turns false on the next composition.
                    scope.launch {
                        runCatching {
                            // LocalDate.toString gives the ISO yyyy-MM-dd form, which is what
                            // relationshipInput receives as the start date.
                            SharedCalendarApi.relationship(
                                context,
                                space.id,
                                SharedCalendarApi.relationshipInput(
                                    LocalDate.of(year, month + 1, day).toString(),
                                ),
                            )
                            // A save made under another account does not bump the version, so no
                            // reload runs for the new user from this save.
                            if (RenvaTiaAuth.userId(context) == owner) version += 1
                            error = false
                        }.onFailure {
                            // runCatching also catches coroutine cancellation, so it is rethrown
                            // here rather than being reported as a save error.
                            if (it is CancellationException) throw it
                            error = true
                            if ((it as? ApiClient.ApiException)?.status == 403) onForbidden()
                        }
                        // Reached after a success or an ordinary failure, which puts the edit
                        // button back.
                        busy = false
                    }
                },
                initial.year,
                initial.monthValue - 1,
                initial.dayOfMonth,
            ).show()
        },
    )
    // Rendered below the card, outside it, so the error stays visible whether or not a
    // relationship has loaded.
    if (error) {
        Text(stringResource(R.string.mobile_csError), color = C.redText, style = Txt.xs)
    }
}

/**
 * Draws the relationship card. With a loaded relationship it shows a heart badge with the day
 * count, the next anniversary and the first milestone; with null it shows only the edit button,
 * and that only when canEdit is true.
 */
@Composable
internal fun SharedRelationshipContent(
    relationship: SharedCalendarApi.Relationship?,
    canEdit: Boolean,
    onEdit: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().chunky().padding(S.sm),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        if (relationship != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(C.raise),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Ph.heartFill,
                        null,
                        modifier = Modifier.size(26.dp),
                        tint = C.iconTone,
                    )
                }
                // The day count is grouped for the device locale, so 1234 shows as "1,234" in an
                // English locale.
                Text(
                    stringResource(
                        R.string.mobile_srTogether,
                        java.text.NumberFormat.getNumberInstance()
                            .format(relationship.daysTogether),
                    ),
                    color = C.ink,
                    style = Txt.h3,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                stringResource(
                    R.string.mobile_srAnniversary,
                    plannerDate(relationship.nextAnniversaryOn),
                ),
                color = C.muted,
                style = Txt.sm,
            )
            // Only the first milestone in the list is shown. A kind of "years" picks the years
            // label, and every other kind falls back to the days label.
            relationship.milestones.firstOrNull()?.let {
                Text(
                    stringResource(
                        R.string.mobile_srMilestone,
                        it.value.toString(),
                        stringResource(
                            if (it.kind == "years") R.string.mobile_srYears
                            else R.string.mobile_srDays,
                        ),
                        plannerDate(it.on),
                    ),
                    color = C.muted,
                    style = Txt.sm,
                )
            }
        }
        if (canEdit) {
            SmallButton(stringResource(R.string.mobile_srStart), onEdit, icon = Ph.calendarBlank)
        }
    }
}

/**
 * Loads the space's wishes for the chosen category and hosts the edit form and the plan form over
 * the list. An optional initialItem opens that wish's form once it shows up in a loaded list.
 */
@Composable
internal fun SharedWishesPanel(
    space: SharedCalendarApi.Space,
    today: LocalDate,
    refresh: String,
    onForbidden: () -> Unit,
    initialItem: String? = null,
) {
    val context = LocalContext.current
    val owner = RenvaTiaAuth.userId(context)
    val scope = rememberCoroutineScope()
    // Starts empty, which matches the first filter chip in SharedWishesContent; choosing a chip
    // changes this key and reloads the list.
    var category by remember(space.id, owner) { mutableStateOf("") }
    var wishes by remember(space.id, owner) {
        mutableStateOf<List<SharedCalendarApi.Wish>>(emptyList())
    }
    var version by remember { mutableStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // The wish shown in the edit form, new or existing; null hides the form. Edits replace this
    // copy until a save succeeds.
    var draft by remember(space.id, owner) {
        mutableStateOf<SharedCalendarApi.Wish?>(null)
    }
    // The wish shown in the plan form; null hides it.
    var plan by remember(space.id, owner) {
        mutableStateOf<SharedCalendarApi.Wish?>(null)
    }
    // Records which initialItem has already been opened, so reloads and closing the form do not
    // reopen the same wish.
    var openedInitialItem by remember(space.id, owner) { mutableStateOf<String?>(null) }
    // Holds the envelope of the last command whose send has not succeeded. It survives a failure
    // so that resending the same command reuses the same envelope.
    var pendingCommand by remember(space.id, owner) {
        mutableStateOf<JSONObject?>(null)
    }
    // Unlike the relationship panel, busy is not folded in here; it is passed on separately so
    // controls stay visible but disabled.
    val canEdit = space.role in setOf("owner", "editor") && !space.archived
    // Category is a key too, so picking a filter cancels any load in flight and fetches the
    // filtered list.
    LaunchedEffect(space.id, owner, refresh, version, category) {
        try {
            val loaded = SharedCalendarApi.wishes(context, space.id, category)
            if (RenvaTiaAuth.userId(context) == owner) {
                wishes = loaded
                error = false
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error = true
            if ((e as? ApiClient.ApiException)?.status == 403) onForbidden()
        }
    }
    // Runs one command at a time: calls made while busy are ignored, not queued. On success the
    // envelope is cleared, the version is bumped to reload, and onDone runs, which the callers use
    // to close their form. On failure onDone is skipped, so the form stays open with the error
    // showing.
    fun mutate(command: JSONObject, onDone: () -> Unit = {}) {
        if (busy) return
        busy = true
        error = false
        scope.launch {
            try {
                // The pending envelope is reused only when its inner command serializes to the
                // same text as the new one; any other command, or none pending, gets a fresh
                // envelope.
                val envelope = pendingCommand
                    ?.takeIf { it.getJSONObject("command").toString() == command.toString() }
                    ?: SharedCalendarApi.envelope(space.id, command)
                // Stored before sending so a failed send leaves it in place for the next identical
                // attempt.
                pendingCommand = envelope
                SharedCalendarApi.send(context, envelope)
                pendingCommand = null
                version += 1
                onDone()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = true
                if ((e as? ApiClient.ApiException)?.status == 403) onForbidden()
            } finally {
                busy = false
            }
        }
    }
    // Runs again whenever the wish list changes, so a deep-linked wish that is missing from the
    // first load still opens when a later load contains it.
    LaunchedEffect(wishes, initialItem) {
        if (
            initialItem != null &&
            openedInitialItem != initialItem
        ) {
            wishes.firstOrNull { it.id == initialItem }?.let {
                draft = it
                openedInitialItem = it.id
            }
        }
    }
    // New wishes get a random UUID id, a blank title and the current user as creator. A like sends
    // the opposite of the user's current membership in likedBy.
    SharedWishesContent(
        wishes = wishes,
        category = category,
        me = owner.orEmpty(),
        canAdd = canEdit,
        busy = busy,
        onCategory = { category = it },
        onAdd = {
            draft = SharedCalendarApi.Wish(UUID.randomUUID().toString(), "", createdBy = owner.orEmpty())
        },
        onEdit = { draft = it },
        onLike = { wish ->
            mutate(
                JSONObject()
                    .put("action", "wish.like")
                    .put("id", wish.id)
                    .put("liked", !wish.likedBy.contains(owner)),
            )
        },
        onPlan = { plan = it },
    )
    // Shared by load, write and upload failures, so one message covers all of them.
    if (error) {
        Text(stringResource(R.string.mobile_sfConflict), color = C.redText, style = Txt.xs)
    }
    draft?.let { item ->
        SharedWishForm(
            w = item,
            enabled = canEdit && !busy,
            me = owner.orEmpty(),
            conflict = error,
            change = { draft = it },
            close = { if (!busy) draft = null },
            save = {
                mutate(item.command()) { draft = null }
            },
            delete = {
                mutate(
                    JSONObject()
                        .put("action", "wish.delete")
                        .put("id", item.id)
                        .put("version", item.version),
                ) { draft = null }
            },
            upload = { uri ->
                if (!busy) {
                    // Image upload sets busy directly instead of going through mutate, since it is
                    // a file transfer and not a command; it still blocks other writes while
                    // running.
                    busy = true
                    scope.launch {
                        runCatching {
                            // The returned URL is applied to the current draft rather than to the
                            // captured item, so field edits made during the upload are kept.
                            val imageUrl = SharedCalendarApi.uploadWishImage(context, owner, item, uri)
                            if (RenvaTiaAuth.userId(context) == owner) draft = draft?.copy(imageUrl = imageUrl)
                        }.onFailure {
                            if (it is CancellationException) throw it
                            // A failure that finishes after the user changed does not raise the
                            // error flag for the new account.
                            if (RenvaTiaAuth.userId(context) == owner) error = true
                        }
                        // Cleared on success and on an ordinary failure alike.
                        busy = false
                    }
                }
            },
        )
    }
    plan?.let { item ->
        SharedWishPlanForm(
            w = item,
            today = today,
            enabled = canEdit && !busy,
            conflict = error,
            close = { if (!busy) plan = null },
            save = { make, date, amount ->
                mutate(
                    SharedCalendarApi.plan(item, make, date, amount),
                ) { plan = null }
            },
        )
    }
}

/**
 * Draws the wish header with the add button, the category filter chips and one card per wish.
 * Everything here is driven by parameters; every action goes out through a callback.
 */
@Composable
internal fun SharedWishesContent(
    wishes: List<SharedCalendarApi.Wish>,
    category: String,
    me: String,
    canAdd: Boolean,
    busy: Boolean,
    onCategory: (String) -> Unit,
    onAdd: () -> Unit,
    onEdit: (SharedCalendarApi.Wish) -> Unit,
    onLike: (SharedCalendarApi.Wish) -> Unit,
    onPlan: (SharedCalendarApi.Wish) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(S.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.mobile_swTitle),
            color = C.ink,
            style = Txt.h3,
            modifier = Modifier.weight(1f),
        )
        SavingsGuide(true)
        if (canAdd) SmallButton(stringResource(R.string.mobile_swNew), onAdd, enabled = !busy, icon = Ph.plus)
    }
    // The selected chip is drawn pressed and in bold; tapping a chip only reports its key through
    // onCategory.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        listOf(
            "",
            "trip",
            "food",
            "product",
            "activity",
            "custom",
        ).forEach {
            Box(
                Modifier.chunky(pressed = category == it, onClick = { onCategory(it) }).padding(
                    horizontal = S.sm,
                    vertical = S.xs,
                ),
            ) {
                Text(
                    wishCategory(it),
                    color = C.text,
                    style = Txt.xs,
                    fontWeight = if (category == it) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
    // The empty picture shows above the list only when no wishes are loaded; the loop below then
    // draws nothing.
    if (wishes.isEmpty()) PlannerEmpty(R.drawable.game_shared_wishes)
    wishes.forEach { wish ->
        Column(
            Modifier.fillMaxWidth().chunky().padding(S.sm),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            // The image block appears only for wishes with an image URL.
            wish.imageUrl?.let { WishImage(it, wish.title) }
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Trip and product have their own icons; every other category, including unknown
                // ones, shows a heart.
                Icon(
                    when (wish.category) {
                        "trip" -> Ph.suitcase
                        "product" -> Ph.gift
                        else -> Ph.heart
                    },
                    null,
                    modifier = Modifier.size(24.dp),
                    tint = C.iconTone,
                )
                Text(wish.title, color = C.ink, style = Txt.sm, modifier = Modifier.weight(1f))
                // The edit button shows even without edit rights; the form then disables its
                // controls through its enabled flag.
                SmallButton(stringResource(R.string.common_edit), { onEdit(wish) }, icon = Ph.pencilSimple)
            }
            // The price suffix is added only when priceMinor is set, as a separator, the currency
            // code, then savingMoney's text; with no price only the category label shows.
            Text(
                wishCategory(wish.category) +
                    wish.priceMinor?.let { " · ${wish.currency} ${savingMoney(it)}" }.orEmpty(),
                color = C.muted,
                style = Txt.xs,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalAlignment = Alignment.Top,
            ) {
                // The like count is always shown, but tapping it needs edit rights and no write in
                // flight. The heart is filled when the current user is in likedBy.
                SmallButton(
                    stringResource(R.string.mobile_swLikes, wish.likedBy.size.toString()),
                    { onLike(wish) },
                    enabled = canAdd && !busy,
                    icon = if (wish.likedBy.contains(me)) Ph.heartFill else Ph.heart,
                )
                if (canAdd) SmallButton(
                    stringResource(R.string.mobile_swPlan),
                    { onPlan(wish) },
                    enabled = !busy,
                )
            }
        }
    }
}

/**
 * Edits one wish in a form: title, category, description, place, price, currency, links, like and
 * image. Every change goes to the host through change; save, delete and upload are left to the
 * host.
 */
@Composable
internal fun SharedWishForm(
    w: SharedCalendarApi.Wish,
    enabled: Boolean,
    me: String,
    conflict: Boolean,
    change: (SharedCalendarApi.Wish) -> Unit,
    close: () -> Unit,
    save: () -> Unit,
    delete: () -> Unit,
    upload: (Uri) -> Unit,
) {
    // Keeps the raw price text apart from the minor-unit value, seeded with two decimals, so 1999
    // shows as "19.99". Keyed on the wish id, so opening another wish reseeds it.
    var amount by remember(w.id) {
        mutableStateOf(w.priceMinor?.let { BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty())
    }
    // The system document picker returns null when the user cancels, and then nothing is uploaded.
    val importer =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let(upload)
        }
    // A blank title gives the new-wish heading. Save needs a non-blank title and a price that is
    // blank or parses to a value of zero or more.
    SharedCalendarForm(
        if (w.title.isBlank()) {
            stringResource(R.string.mobile_swNew)
        } else {
            w.title
        },
        close,
        actions = {
            SmallButton(
                stringResource(R.string.common_save),
                save,
                Modifier,
                true,
                enabled = enabled && w.title.isNotBlank() &&
                    (amount.isBlank() || savingMinor(amount)?.let { it >= 0 } == true),
            )
            if (w.version > 0) {
                // Delete appears only when the wish's version is above zero.
                SmallButton(stringResource(R.string.common_delete), delete, enabled = enabled)
            }
        },
    ) {
        CalendarFormDrafts(w, change) { value ->
            OutlinedField(
                value.title,
                { change(value.copy(title = it)) },
                stringResource(R.string.mobile_swNameHint),
            )
            Text(
                stringResource(R.string.mobile_swCategory),
                color = C.muted,
                style = Txt.xs,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(S.xs),
                verticalArrangement = Arrangement.spacedBy(S.xs),
            ) {
                listOf(
                    "trip",
                    "food",
                    "product",
                    "activity",
                    "custom",
                ).forEach {
                    SmallButton(
                        wishCategory(it),
                        { change(value.copy(category = it)) },
                        Modifier,
                        value.category == it,
                    )
                }
            }
            OutlinedField(
                value.description,
                { change(value.copy(description = it)) },
                stringResource(R.string.mobile_svDescription),
                minLines = 2,
            )
            // This form sets no note: it passes an empty note and ignores any note change.
            LocationFields(
                value.placeText,
                value.lat,
                value.lng,
                enabled,
                setPlaceText = { change(value.copy(placeText = it)) },
                setCoords = { la, ln -> change(value.copy(lat = la, lng = ln)) },
                note = "",
                setNote = { _ -> },
            )
            // Each keystroke keeps the raw text and stores savingMinor's result as priceMinor. The
            // field shows an error when the text is non-blank and either fails to parse or is
            // negative, since a null parse also fails the `!= false` check.
            OutlinedField(
                amount,
                {
                    amount = it
                    change(value.copy(priceMinor = savingMinor(it)))
                },
                stringResource(R.string.mobile_swPrice),
                error = amount.isNotBlank() && savingMinor(amount)?.let { it < 0 } != false,
                enabled = enabled,
            )
            OutlinedField(
                value.currency,
                { change(value.copy(currency = it)) },
                stringResource(R.string.mobile_swCurrency),
                enabled = enabled,
            )
            OutlinedField(
                value.url,
                { change(value.copy(url = it)) },
                stringResource(R.string.mobile_swUrl),
                enabled = enabled,
            )
            OutlinedField(
                value.marketplaceUrl,
                { change(value.copy(marketplaceUrl = it)) },
                stringResource(R.string.mobile_swMarketplace),
                enabled = enabled,
            )
            // This toggle only edits likedBy in the draft; unlike the list's like button it sends
            // no command of its own.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.mobile_swLikes, value.likedBy.size.toString()),
                    color = C.muted,
                    style = Txt.xs,
                    modifier = Modifier.weight(1f),
                )
                SmallButton(
                    stringResource(
                        if (value.likedBy.contains(me)) {
                            R.string.mobile_swClearLike
                        } else {
                            R.string.mobile_swHoldLike
                        },
                    ),
                    {
                        change(
                            value.copy(
                                likedBy =
                                    if (value.likedBy.contains(me)) {
                                        value.likedBy - me
                                    } else {
                                        value.likedBy + me
                                    },
                            ),
                        )
                    },
                    icon = Ph.heart,
                )
            }
            Text(stringResource(R.string.mobile_swImageHint), color = C.muted, style = Txt.xs)
            // The picker offers only JPEG, PNG and WebP files.
            SmallButton(
                stringResource(R.string.mobile_swAddImage),
                { importer.launch(arrayOf("image/jpeg", "image/png", "image/webp")) },
                enabled = enabled,
                icon = Ph.image,
            )
            // Shows a second error line inside the form when the host's error flag is set.
            if (conflict) {
                Text(
                    stringResource(R.string.mobile_sfConflict2),
                    color = C.redText,
                    style = Txt.xs,
                )
            }
        }
    }
}

/**
 * Loads a wish image with the user's access token as a Bearer header. Nothing is drawn until a
 * token arrives, and the image is neither read from nor written to Coil's disk or memory cache.
 */
@Composable
private fun WishImage(urlText: String, label: String) {
    val context = LocalContext.current
    val owner = RenvaTiaAuth.userId(context)
    var token by remember(urlText, owner) { mutableStateOf<String?>(null) }
    LaunchedEffect(owner, urlText) {
        val next = RenvaTiaAuth.accessToken(context)
        // A token fetched after the user changed is dropped, so it never goes out with a request
        // made for the new account.
        if (RenvaTiaAuth.userId(context) == owner) token = next
    }
    val current = token
    if (current != null) {
        AsyncImage(
            ImageRequest.Builder(context)
                .data(urlText)
                .addHeader("Authorization", "Bearer $current")
                .diskCachePolicy(CachePolicy.DISABLED)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .build(),
            label,
            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Turns a wish into a planned item of one of four kinds, with a date and an actual price, and
 * hands them to save. The date is passed on as typed; only the price is checked here.
 */
@Composable
internal fun SharedWishPlanForm(
    w: SharedCalendarApi.Wish,
    today: LocalDate,
    enabled: Boolean,
    conflict: Boolean,
    close: () -> Unit,
    save: (String, String, Long?) -> Unit,
) {
    // Defaults to the first kind not already in planLinks, so links for event and goal preselect
    // task; when all four are linked it falls back to event.
    var make by remember(w.id) {
        mutableStateOf(listOf("event", "goal", "task", "list").firstOrNull { it !in w.planLinks } ?: "event")
    }
    // Starts from the wish's planned date, or today in ISO form when none is set.
    var on by remember(w.id) { mutableStateOf(w.plannedOn ?: today.toString()) }
    // Seeded from the wish price with two decimals. Unlike the wish form, create only requires the
    // text to be blank or to parse, so a negative amount is accepted here.
    var amount by remember(w.id) {
        mutableStateOf(w.priceMinor?.let { BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty())
    }
    SharedCalendarForm(
        stringResource(R.string.mobile_swPlan),
        close,
        actions = {
            SmallButton(
                stringResource(R.string.mobile_swCreatePlan),
                { save(make, on, savingMinor(amount)) },
                enabled = enabled && (amount.isBlank() || savingMinor(amount) != null),
            )
        },
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalArrangement = Arrangement.spacedBy(S.xs),
        ) {
            listOf(
                "event",
                "goal",
                "task",
                "list",
            ).forEach { SmallButton(wishMake(it), { make = it }, Modifier, make == it) }
        }
        // The extra hint appears only while the list kind is selected.
        if (make == "list") Text(
            stringResource(R.string.mobile_swShoppingPlan),
            color = C.muted,
            style = Txt.xs,
        )
        // Free text under a URI keyboard with a yyyy-MM-dd placeholder; this form does not check
        // the format.
        OutlinedField(
            on,
            { on = it },
            stringResource(R.string.com_ui_date_label),
            keyboardType = KeyboardType.Uri,
            placeholder = "yyyy-MM-dd",
        )
        OutlinedField(
            amount,
            { amount = it },
            stringResource(R.string.mobile_swActualPrice),
            error = amount.isNotBlank() && savingMinor(amount) == null,
        )
        if (conflict) {
            Text(
                stringResource(R.string.mobile_sfConflict2),
                color = C.redText,
                style = Txt.xs,
            )
        }
    }
}

/**
 * Maps a category key to its label; the empty filter key and any unknown key both fall back to the
 * "all" label.
 */
@Composable
fun wishCategory(c: String): String =
    stringResource(
        when (c) {
            "trip" -> R.string.mobile_swTrip
            "food" -> R.string.mobile_swFood
            "product" -> R.string.mobile_swProduct
            "activity" -> R.string.mobile_swActivity
            "custom" -> R.string.mobile_swCustom
            else -> R.string.mobile_swAll
        },
    )

/**
 * Maps a plan kind to its label; "event" and any unknown kind both get the event label.
 */
@Composable
fun wishMake(c: String): String =
    stringResource(
        when (c) {
            "goal" -> R.string.mobile_swGoal
            "task" -> R.string.mobile_swTask
            "list" -> R.string.mobile_swList
            else -> R.string.mobile_swEvent
        },
    )
