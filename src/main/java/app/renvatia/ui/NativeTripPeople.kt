/*
 * Renders the two owner-facing sharing panels of a trip: the member list with role and revoke
 * controls plus an invite form, and the public link manager. Both read the trip from the shared
 * NativeTripState (workspace, isOwner, busy, dirty, initial.id). Member changes go through
 * state.mutate, with a follow-up lambda that clears local form state. The public panel instead
 * launches its own coroutines, keeps its links and its loading and sharing flags locally, and
 * bumps a reload counter to refetch after a revoke. CancellationException is always rethrown, so
 * leaving the screen stops requests without raising an error flag.
 */
package app.renvatia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ChatApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.TripApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SmallButton
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * Lists every workspace member and, for owners, adds role toggles, revoke, an invite picker and a
 * jump to the public link page; its local states survive recomposition only while the panel stays
 * composed.
 */
@Composable
fun TripPeoplePanel(state: NativeTripState) {
    val context = LocalContext.current
    var friends by remember { mutableStateOf(listOf<ChatApi.Person>()) }
    var query by remember { mutableStateOf("") }
    var removing by remember { mutableStateOf<TripApi.Member?>(null) }
    var sentTo by remember { mutableStateOf<String?>(null) }
    // Keyed on isOwner, so friends are fetched once ownership is true and non-owners never call
    // recipients and keep an empty list; a failure leaves friends empty and sets the shared error
    // to the plans load message.
    LaunchedEffect(state.isOwner) {
        if (state.isOwner) {
            try {
                friends = ChatApi.recipients(context)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                state.error = R.string.plans_loadError
            }
        }
    }
    Text(stringResource(R.string.trip_privacy), color = C.muted, style = Txt.xs)
    // A missing workspace yields an empty list, so only the privacy note shows.
    state.workspace?.members.orEmpty().forEach { member ->
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = S.xs), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(C.raise), contentAlignment = Alignment.Center) {
                    if (member.avatarUrl != null) {
                        // Relative avatar paths are served from the app's own origin
                        AsyncImage(model = (if (member.avatarUrl.orEmpty().startsWith("/")) "https://trips.example" else "") + member.avatarUrl, contentDescription = member.name, modifier = Modifier.fillMaxSize())
                    } else {
                        // Without an avatar the first character of the name stands in; an empty
                        // name leaves the circle blank.
                        Text(member.name.take(1), color = C.ink, style = Txt.body)
                    }
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(member.name, color = C.ink, style = Txt.body)
                    // Any role other than owner or editor, including unexpected values, is labeled
                    // viewer.
                    Text("@" + member.handle + " · " + stringResource(when (member.role) { "owner" -> R.string.trip_owner; "editor" -> R.string.trip_editor; else -> R.string.trip_viewer }), color = C.muted, style = Txt.xs)
                }
            }
            // Controls appear only for owners and only on members carrying a grantId, so rows
            // without one stay read-only.
            if (state.isOwner && member.grantId != null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                    // Toggles between exactly two roles: an editor becomes viewer and anything
                    // else becomes editor, so a member shown as viewer because of an unknown role
                    // is promoted to editor.
                    SmallButton(stringResource(if (member.role == "editor") R.string.trip_viewOnly else R.string.trip_allowEdit), onClick = { state.mutate({ TripApi.permission(context, state.initial.id, member.grantId, member.role != "editor") }, { state.refresh() }) }, enabled = !state.busy)
                    // Revoking is two-step: this only stores the member, and the dialog at the end
                    // performs the call.
                    SmallButton(stringResource(R.string.mobile_stLinkRevoke), onClick = { removing = member }, enabled = !state.busy, danger = true)
                }
            }
            HorizontalDivider(color = C.border)
        }
    }
    if (state.isOwner) {
        Text(stringResource(R.string.trip_membersCanEdit), modifier = Modifier.testTag("trip-members-edit"), color = C.muted, style = Txt.xs)
        // Friends whose handle already appears among the members are hidden, so a person drops out
        // of the picker once the workspace lists them.
        val candidates = friends.filter { it.handle !in state.workspace?.members.orEmpty().map(TripApi.Member::handle) }
        // The leading entry maps back to an empty query, which keeps Send disabled until a real
        // handle is picked.
        TripSelect(stringResource(R.string.shares_shareWith), listOf("" to stringResource(R.string.shares_shareWith)) + candidates.map { it.handle to it.name + " · @" + it.handle }, query, { query = it }, enabled = !state.busy)
        // The handle is captured before mutate so the success lambda reports the person actually
        // sent to, even if query changes meanwhile; that lambda then shows the confirmation and
        // resets the picker.
        PrimaryButton(stringResource(R.string.shares_send), onClick = {
            val handle = query
            state.mutate({ TripApi.offer(context, state.initial.id, handle) }) {
                state.refresh()
                sentTo = handle
                query = ""
            }
        }, enabled = query.isNotEmpty() && !state.busy, modifier = Modifier.fillMaxWidth())
        // The confirmation stays until a later successful send replaces it.
        sentTo?.let { Text(stringResource(R.string.shares_sent, it), color = C.green, style = Txt.xs) }
        // Switches the shared page, so navigation is owned by NativeTripState rather than this
        // panel.
        SmallButton(stringResource(R.string.trip_publicLink), onClick = { state.page = TripPage.Public }, icon = Ink.public)
    }
    // The dialog exists while removing is set; confirming revokes that member and clears removing
    // in mutate's follow-up lambda, while dismissing or Cancel clears it without any call.
    removing?.let { member ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = { TextButton(onClick = { state.mutate({ TripApi.revoke(context, member.grantId!!) }) { removing = null; state.refresh() } }) { Text(stringResource(R.string.mobile_stLinkRevoke)) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.trip_companionRevokeAsk, member.handle), style = Txt.body) },
            containerColor = C.surface,
        )
    }
}

/**
 * Manages the trip's public link: loads all links, treats the first active one as current, and
 * creates or updates it from the typed summary and expiry; non-owners get nothing.
 */
@Composable
fun TripPublicPanel(state: NativeTripState) {
    if (!state.isOwner) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the trip id, so switching trips starts from an empty list instead of another trip's
    // links.
    var links by remember(state.initial.id) { mutableStateOf(listOf<TripApi.PublicLink>()) }
    var summary by remember { mutableStateOf("") }
    // Expiry is kept as the option key string; "0" is the never-expiring choice.
    var days by remember { mutableStateOf("30") }
    var loading by remember { mutableStateOf(true) }
    var sharing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var confirmRevoke by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    var copied by remember { mutableStateOf(false) }
    // Only the first active link counts; null means the main button creates a new link.
    val link = links.firstOrNull { it.active() }
    // Falls back to an empty handle when no member has the owner role.
    val owner = state.workspace?.members?.firstOrNull { it.role == "owner" }?.handle ?: ""
    // Any exception while building the URL yields null, which hides the whole link block even
    // though a link exists.
    val url = if (link != null) runCatching { TripApi.publicUrl(owner, link) }.getOrNull() else null
    // Reruns on a trip change and whenever reload increments after a revoke; an active link
    // overwrites summary and days with its stored values, so a renewalDays of 30 selects "30" and
    // a null one selects "0", while without an active link the typed values are kept.
    LaunchedEffect(state.initial.id, reload) {
        loading = true
        try {
            links = TripApi.links(context, state.initial.id)
            val active = links.firstOrNull { it.active() }
            if (active != null) {
                summary = active.summary
                days = (active.renewalDays() ?: 0).toString()
            }
            error = false
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            error = true
        } finally {
            loading = false
        }
    }
    Text(stringResource(R.string.trip_publicManual), color = C.ink, style = Txt.sm)
    Text(stringResource(R.string.trip_publicPrivacy), color = C.muted, style = Txt.xs)
    TripText(summary, { summary = it }, stringResource(R.string.trip_publicSummary), !sharing, minLines = 3)
    TripSelect(stringResource(R.string.trip_publicExpiry), listOf("7" to stringResource(R.string.trip_publicDays, "7"), "30" to stringResource(R.string.trip_publicDays, "30"), "90" to stringResource(R.string.trip_publicDays, "90"), "0" to stringResource(R.string.trip_publicNever)), days, { days = it }, enabled = !sharing)
    if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = C.blue)
    if (error) Banner(stringResource(R.string.trip_publicError), tone = BannerTone.Danger)
    // Unsaved route edits block publishing; the button below is disabled while dirty.
    if (state.dirty) Text(stringResource(R.string.trip_saveRoute), color = C.muted, style = Txt.xs)
    // Publishing needs at least one located place; a missing workspace or plan counts as none.
    val hasMap = state.workspace?.plan?.places?.any { it.located } == true
    if (!hasMap) Text(stringResource(R.string.trip_publicNeedsStop), color = C.muted, style = Txt.xs)
    // One button both creates and updates: the current link, or null, is passed to saveLink, and
    // it is enabled only when the route is saved, nothing is loading or saving, and the map has a
    // stop.
    PrimaryButton(stringResource(if (link == null) R.string.trip_publicCreate else R.string.tripPublic_settings), onClick = {
        sharing = true
        error = false
        scope.launch {
            try {
                // Non-numeric days fall back to 0; the returned list replaces links so the saved
                // active link drives the URL, and copied resets because the URL may have changed.
                links = listOf(TripApi.publish(context, state.initial.id, state.workspace?.plan?.revision ?: 0, summary, days.toIntOrNull()?.takeIf { it > 0 }, link?.id))
                copied = false
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = true
            } finally {
                sharing = false
            }
        }
    }, enabled = !state.dirty && !sharing && !loading && hasMap, loading = sharing, modifier = Modifier.fillMaxWidth())
    if (link != null && url != null) {
        Text(url, color = C.blueText, overflow = TextOverflow.Ellipsis, maxLines = 2, style = Txt.xs)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm)) {
            // Copied flips the label until the next save or revoke resets it.
            SmallButton(stringResource(if (copied) R.string.trip_publicCopied else R.string.trip_publicCopy), onClick = { context.getSystemService(Context.CLIPBOARD_SERVICE).let { it as ClipboardManager }.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.trip_publicLink), url)); copied = true }, icon = Ink.copy)
            // Failures to open the share chooser are swallowed, so a missing handler does nothing.
            SmallButton(stringResource(R.string.trip_publicShare), onClick = { runCatching { context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), context.getString(R.string.trip_publicShare))) } }, icon = Ink.share)
        }
        // Opens the public URL in whatever app handles it; failures are ignored.
        SmallButton(stringResource(R.string.trip_publicPreview), onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }, modifier = Modifier.testTag("trip-public-preview"), icon = Ph.eye)
        // Falls back to the raw timestamp when it can't be formatted
        val expires = link.expiresAt?.let { context.getString(R.string.trip_publicExpires, runCatching { tripDate(context, Instant.parse(it).atZone(ZoneId.of(RenvaTiaAuth.timeZoneId(context))).toLocalDate().toString()) }.getOrDefault(it)) }
        // A link without expiresAt is shown as never expiring.
        Text(expires ?: stringResource(R.string.trip_publicNever), color = C.muted, style = Txt.xs)
        DangerButton(stringResource(R.string.trip_publicRevoke), onClick = { confirmRevoke = true }, enabled = !sharing, modifier = Modifier.fillMaxWidth())
    }
    Text(stringResource(R.string.tripPublic_liveHint), color = C.muted, style = Txt.xs)
    // Needs link to still exist at render; if a reload removes it the dialog vanishes while
    // confirmRevoke stays true.
    if (confirmRevoke && link != null) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRevoke = false
                    sharing = true
                    scope.launch {
                        try {
                            TripApi.revokePublic(context, state.initial.id, link.id)
                            links = emptyList()
                            copied = false
                            reload++
                        } catch (e: Exception) {
                            if (e is CancellationException) throw e
                            // A failed revoke keeps the current list and only raises the error
                            // banner.
                            error = true
                        } finally {
                            sharing = false
                        }
                    }
                }) { Text(stringResource(R.string.trip_publicRevoke)) }
            },
            dismissButton = { TextButton(onClick = { confirmRevoke = false }) { Text(stringResource(R.string.cancel)) } },
            text = { Text(stringResource(R.string.trip_publicRevokeAsk), style = Txt.body) },
            containerColor = C.surface,
        )
    }
}
