/*
 * Shows a scrolling details pane for one selected file, built from details that are either handed
 * in or fetched once per file id. The pin coordinates come from the caller or from those details.
 * A second effect turns them into a place name on an IO thread and stores it in its own state. The
 * column then draws a preview, the action row, a download button and optional cards, and each card
 * appears only when its data is present. Small private composables lay out the tiles, cards, chips
 * and label rows. Plain helper functions format durations and numbers and run the blocking
 * reverse-geocode.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.FileDetailsApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Read-only details pane for one file: a large preview, the open/share/manage actions,
 * and cards for when, where, file facts and camera settings.
 *
 * Uses [preloaded] details when given; otherwise fetches them by [fileId]. The "Where"
 * card is omitted when no location is known. App-specific parts arrive as parameters:
 * [placeMap] draws a map for the pin and [editContent] adds an editor card.
 */
@Composable
fun MediaInspector(
    fileId: String?,
    title: String?,
    subtitle: String?,
    thumbnailUrl: String?,
    onOpen: () -> Unit,
    onManage: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    pinLat: Double? = null,
    pinLng: Double? = null,
    placeMap: (@Composable (Double?, Double?, Modifier) -> Unit)? = null,
    editContent: (@Composable ColumnScope.() -> Unit)? = null,
    preloaded: FileDetailsApi.Details? = null,
) {
    val context = LocalContext.current
    // Keyed on fileId, so selecting another file resets the state to preloaded. A change to
    // preloaded alone, with the same fileId, keeps the old state.
    var details by remember(fileId) { mutableStateOf(preloaded) }

    LaunchedEffect(fileId) {
        // When details were preloaded, nothing is fetched and the state keeps the preloaded value.
        if (preloaded != null) return@LaunchedEffect
        // Keeps the state empty while the fetch runs, so the data-driven cards stay hidden until
        // the new result arrives.
        details = null
        val id = fileId ?: return@LaunchedEffect
        // Any exception from the fetch becomes null, and the File, When, Camera and
        // video-dependent parts are then skipped.
        details = runCatching { FileDetailsApi.get(context, id) }.getOrNull()
    }

    // Geocode the pin to a human place name, in the background (Geocoder is blocking).
    // The pin may come from the details block or be passed in directly.
    val pinLatF = pinLat ?: details?.lat
    // Each coordinate falls back on its own, so a caller-supplied latitude can pair with a
    // longitude from the details.
    val pinLngF = pinLng ?: details?.lng
    // Keyed on both coordinates, so a new pin starts with no name instead of the previous one.
    var place by remember(pinLatF, pinLngF) { mutableStateOf<String?>(null) }
    LaunchedEffect(pinLatF, pinLngF) {
        // Cleared first, so a stale name never shows during a new lookup. It stays null when
        // either coordinate is missing.
        place = null
        // Local copies let the null checks below smart-cast the delegated values.
        val la = pinLatF
        val lo = pinLngF
        if (la != null && lo != null) {
            // placeName blocks, so it runs on Dispatchers.IO. A null result simply leaves the name
            // line out of the Where card.
            place = withContext(Dispatchers.IO) { placeName(context, la, lo) }
        }
    }

    // A local snapshot of the delegated state, so one null check smart-casts it for the rest of
    // this composition.
    val d = details
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(S.sm),
    ) {
        // Without a title only the empty-selection message is drawn; returning from the Column
        // also skips the download button and every card.
        if (title == null) {
            Text(stringResource(R.string.mobile_tabletNoSelection), color = C.muted, style = Txt.h3)
            return@Column
        }
        // Large, contained preview (whole frame visible) with a play icon for video.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(Radii.lg)
                .background(C.stage)
                .clickable { onOpen() },
            contentAlignment = Alignment.Center,
        ) {
            if (thumbnailUrl != null) {
                // ContentScale.Fit keeps the whole frame inside the 4:3 box, with the remaining
                // space showing the background.
                RemoteThumb(data = thumbnailUrl, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // The play overlay needs loaded details whose kind is exactly "video", so it appears
            // only after the fetch completes.
            if (d?.kind == "video") {
                Icon(Ink.play, null, Modifier.size(40.dp), tint = C.onBlue)
            }
        }
        Text(
            title, color = C.ink, style = Txt.h3, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 3,
        )
        if (subtitle != null) Text(subtitle, color = C.muted, style = Txt.sm)

        // Action tiles: Open, then Share and Manage when the app provides them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(S.xs),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tile takes weight 1f, so one to three tiles split the row equally. The Open
            // icon follows the same video check as the preview.
            ActionTile(
                if (d?.kind == "video") Ink.play else Ink.image,
                stringResource(R.string.adult_open),
                Modifier.weight(1f),
                onOpen,
            )
            if (onShare != null) {
                ActionTile(Ink.share, stringResource(R.string.shares_send), Modifier.weight(1f), onShare)
            }
            if (onManage != null) {
                ActionTile(Ink.folder, stringResource(R.string.mobile_filesManage), Modifier.weight(1f), onManage)
            }
        }

        // Save the original file.
        OriginalDownloadButton(fileId = fileId)

        // Editor card, when the app provides one.
        if (editContent != null) {
            // The editor card reuses the Manage label as its title.
            DetailCard(Ink.edit, stringResource(R.string.mobile_filesManage), content = editContent)
        }

        // WHEN — the date taken and how long ago, then the upload time, in the user's time zone.
        val zone = runCatching { ZoneId.of(RenvaTiaAuth.timeZoneId(context)) }.getOrDefault(ZoneId.systemDefault())
        // The zone comes from the stored user time-zone id, and an invalid id falls back to the
        // system zone. Both timestamps are parsed as ISO-8601 instants, and an unparseable value
        // is treated as absent.
        val taken = d?.takenAt?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
        val uploaded = d?.createdAt?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
        // The card appears when at least one timestamp parsed.
        if (taken != null || uploaded != null) {
            DetailCard(Ink.calendar, stringResource(R.string.mobile_dtWhen)) {
                if (taken != null) {
                    Text(taken.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.getDefault())),
                        color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold)
                    // Counts calendar days in the same zone, so a photo taken at 23:50 yesterday
                    // is 1 day ago at 00:10 today. A date in the future gives zero or less and
                    // reads as today.
                    val days = ChronoUnit.DAYS.between(taken.toLocalDate(), LocalDate.now(zone))
                    val ago = if (days <= 0) stringResource(R.string.mobile_dtToday)
                    else stringResource(R.string.mobile_dtDaysAgo, days.toString())
                    // HH:mm always uses the 24-hour clock, whatever the locale.
                    Text("${taken.format(DateTimeFormatter.ofPattern("HH:mm"))} · $ago",
                        color = C.muted, style = Txt.sm)
                }
                if (uploaded != null) {
                    Fact(
                        stringResource(R.string.mobile_dtUploaded),
                        uploaded.format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.getDefault())),
                    )
                }
            }
        }

        // WHERE — the pin with its place name, coords, navigate and open in maps.
        // lat/lng come directly from the caller or from the details.
        if (pinLatF != null && pinLngF != null) {
            // Non-null local copies for the map and the click lambdas below.
            val la = pinLatF
            val lo = pinLngF
            DetailCard(Ink.place, stringResource(R.string.mobile_dtPlace)) {
                if (placeMap != null) {
                    // The map slot gets a 1.6:1 box, clipped, and the caller's composable decides
                    // what to draw in it.
                    placeMap(la, lo, Modifier.fillMaxWidth().aspectRatio(1.6f).clip(Radii.md))
                }
                val named = place
                // The name appears only once geocoding finishes, so the card first renders with
                // just the map and coordinates.
                if (named != null) Text(
                    named, color = C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                // Five decimals, about metre precision, formatted with the default locale's
                // decimal separator.
                Text("%.5f, %.5f".format(la, lo), color = C.muted, style = Txt.xs)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                    ActionTile(Ink.route, stringResource(R.string.mobile_dtNavigate), Modifier.weight(1f)) {
                        // Falls back to the file title as the destination label while no place
                        // name is known.
                        NavigateTo.open(context, la, lo, place ?: title)
                    }
                    ActionTile(Ink.map, stringResource(R.string.mobile_stOpenMaps), Modifier.weight(1f)) {
                        // runCatching absorbs a failed launch, such as no app handling geo URIs,
                        // so the tap then does nothing.
                        runCatching {
                            // The q parameter repeats the coordinates so the maps app drops a
                            // marker there. NEW_TASK allows starting from a non-activity context.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$la,$lo?q=$la,$lo"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                }
            }
        }

        // FILE — the technical facts, each optional row omitted when unknown.
        if (d != null) {
            DetailCard(Ink.file, stringResource(R.string.mobile_dtFile)) {
                val w = d.width
                val h = d.height
                // Both dimensions must be known and positive before the shape row is shown.
                if (w != null && h != null && w > 0 && h > 0) {
                    // Equal width and height fall through to square.
                    val orient = stringResource(when {
                        w > h -> R.string.mobile_dtLandscape
                        h > w -> R.string.mobile_dtPortrait
                        else -> R.string.mobile_dtSquare
                    })
                    // Megapixels, for images of at least 0.1 MP.
                    val mp = w.toLong() * h / 1_000_000.0
                    // The product is taken as Long to avoid Int overflow. For example, 4000 × 3000
                    // gives 12.0 MP, while 320 × 240 gives 0.0768 and gets no suffix. Only images
                    // get the suffix.
                    val megapixels = if (d.kind == "image" && mp >= 0.1)
                        " · " + "%.1f MP".format(mp) else ""
                    Fact(stringResource(R.string.mobile_dtShape),
                        "$w × $h · $orient$megapixels")
                }
                val dur = d.durationMs
                // The length row appears only for a positive duration.
                if (dur != null && dur > 0) Fact(stringResource(R.string.mobile_dtLength),
                    formatDuration(dur))
                // Size is the one row that always appears.
                Fact(stringResource(R.string.mobile_dtSize), humanBytes(d.sizeBytes))
                // Leading dots are stripped and the extension upper-cased, so ".jpg" with
                // "image/jpeg" gives "JPG · image/jpeg". With neither value, the kind is used, or
                // an empty string if that is null too.
                val typeLine = listOfNotNull(d.ext?.trimStart('.')?.uppercase(), d.mime)
                    .joinToString(" · ").ifBlank { d.kind.orEmpty() }
                Fact(stringResource(R.string.mobile_dtType), typeLine)
                val folderRaw = d.folder
                // A blank folder is treated as unknown and its row omitted.
                if (!folderRaw.isNullOrBlank()) Fact(stringResource(R.string.mobile_dtFolder), folderRaw)
                // Each use is shown as its section's label.
                val uses = d.uses
                if (uses.isNotEmpty()) {
                    Fact(stringResource(R.string.mobile_dtUsedIn),
                        uses.map {
                            // Each use string maps to a section label, and every value not listed
                            // gets the play_movies label.
                            when (it) {
                                "music" -> stringResource(R.string.nav_music)
                                "short" -> stringResource(R.string.nav_clips)
                                "story" -> stringResource(R.string.nav_stories)
                                "video" -> stringResource(R.string.mobile_stVideos)
                                else -> stringResource(R.string.play_movies)
                            }
                        }.joinToString(" · "))
                }
            }
        }

        // CAMERA — the signals images carry.
        val cam = d?.camera ?: emptyMap()
        // The card appears only when the details carry at least one camera entry.
        if (cam.isNotEmpty()) {
            DetailCard(Ink.camera, stringResource(R.string.mobile_dtCamera)) {
                val maker = cam["Make"]
                val model = cam["Model"]
                val camName = when {
                    // When the model already starts with the maker, ignoring case, only the model
                    // is shown. For example, Make "Foo" with Model "FOO 7" gives "FOO 7";
                    // otherwise the present parts are joined with a space.
                    maker != null && model != null && model.startsWith(maker, true) -> listOf(model)
                    else -> listOfNotNull(maker, model)
                }
                if (camName.isNotEmpty()) Text(camName.joinToString(" "),
                    color = C.ink, style = Txt.body, fontWeight = FontWeight.SemiBold)
                cam["LensModel"]?.let {
                    Text(it, color = C.muted, style = Txt.xs, overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
                // num yields null for a missing or non-numeric value, which drops that chip.
                // Exposures under one second become reciprocals, so 0.004 shows as "1/250 s" and
                // 2.5 as "2.5 s". The 35 mm focal length is preferred over the raw one, and ISO is
                // shown as stored.
                fun num(k: String) = cam[k]?.toDoubleOrNull()
                // Exposure settings as chips, each present value only.
                val chips = listOfNotNull(
                    num("FNumber")?.let { "f/" + trim(it) },
                    num("ExposureTime")?.let { if (it < 1) "1/" + Math.round(1 / it) + " s" else trim(it) + " s" },
                    cam["ISO"]?.let { "ISO $it" },
                    (cam["FocalLengthIn35mmFormat"] ?: cam["FocalLength"])?.toDoubleOrNull()?.let { trim(it) + " mm" },
                )
                if (chips.isNotEmpty()) {
                    // One row of equal-width slots.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.Top) {
                        // Equal weights give every chip the same width, so more chips make each
                        // one narrower.
                        chips.forEach { chip ->
                            Chiplet(chip, Modifier.weight(1f))
                        }
                    }
                }
            }
        }

    }
}

/**
 * One action tile: a tinted icon above a small label, the whole cell one chunky
 * tap target. Terminal themes tint the icon with the pressed tone.
 */
@Composable
private fun ActionTile(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // chunky with pressable handles the tap and press styling. The 64dp minimum height keeps tiles
    // in a row the same size.
    Column(
        modifier = modifier
            .heightIn(min = 64.dp)
            .chunky(16.dp, lip = 3.dp, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = S.xs),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The tint is chosen by the terminal flag of the current style.
        Icon(
            icon, null, Modifier.size(22.dp),
            tint = if (C.style.terminal) C.onPress else C.iconTone,
        )
        // One ellipsized line keeps a long label from making the tile taller.
        Text(
            label, color = C.ink, style = Txt.xs, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/** A compact centred single-line chip for camera settings. */
@Composable
private fun Chiplet(text: String, modifier: Modifier) {
    // Clipping before the background keeps the fill inside the pill shape, and the padding then
    // insets the text within it.
    Text(
        text,
        modifier = modifier
            .clip(Radii.pill)
            .background(C.hover)
            .padding(horizontal = 6.dp, vertical = 5.dp),
        color = C.ink,
        style = Txt.xs,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/**
 * A card with an icon-and-title header, followed by the caller's content in the same column, with
 * 6dp between rows.
 */
@Composable
private fun DetailCard(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .chunky(18.dp, lip = 3.dp)
            .padding(S.md),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.md)) {
            Icon(icon, null, Modifier.size(18.dp), tint = C.iconTone)
            Text(title, color = C.muted, style = Txt.label, fontWeight = FontWeight.SemiBold)
        }
        // The content runs in this Column's scope, so it can use ColumnScope modifiers.
        content()
    }
}

/**
 * A label and value row. The label width is clamped to 72–110dp so values line up across rows, and
 * the value takes the rest in up to two lines.
 */
@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
        Text(label, color = C.muted, style = Txt.xs, modifier = Modifier.widthIn(min = 72.dp, max = 110.dp))
        Text(
            value, color = C.ink, style = Txt.sm, modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 2,
        )
    }
}

/**
 * Truncates to whole seconds. For example, 3 723 500 ms gives 3723 s, shown as "1:02:03", and 65
 * 000 ms gives "1:05". Anything under a second shows as "0:00".
 */
private fun formatDuration(ms: Long): String {
    val totalSeconds = ms / 1000
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Whole numbers lose their decimals, so 2.0 gives "2". Other values are rounded to one decimal and
 * trailing zeros and the decimal separator are stripped, so 1.75 gives "1.8" and 2.04 gives "2".
 */
private fun trim(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else "%.1f".format(d).trimEnd('0').trimEnd('.', ',')

/** Reverse-geocode to a short human place, best-effort. Must be called off the main
 *  thread (Geocoder blocks). Returns null when no geocoder/result is available. */
private fun placeName(context: Context, lat: Double, lng: Double): String? = runCatching {
    // No geocoder backend on the device means no name.
    if (!Geocoder.isPresent()) return null
    // Only the first match is requested and used.
    @Suppress("DEPRECATION")
    val a: Address = Geocoder(context, Locale.getDefault())
        .getFromLocation(lat, lng, 1)?.firstOrNull() ?: return null
    // Skip the feature name when it only repeats the house number.
    val building = a.featureName?.takeIf { it != a.subThoroughfare }
    // Joins the building, street, sub-locality or else locality, and region. Duplicates are
    // dropped, at most three parts are kept, and an empty result becomes null.
    listOfNotNull(building, a.thoroughfare, a.subLocality ?: a.locality, a.adminArea)
        .distinct().take(3).joinToString(", ").ifBlank { null }
}.getOrNull()
