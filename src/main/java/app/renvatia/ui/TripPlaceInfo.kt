/*
 * Renders a row of icon buttons that open social-site search or hashtag pages for a place name.
 * placeSearchLinks trims and caps the name, URL-encodes it and derives a hashtag through
 * placeHashtag, then returns links in a fixed order: TikTok, YouTube, Facebook, and Instagram only
 * when a hashtag exists. TripPlaceInfo draws one tap target per link, picks its icon and tint from
 * the link's app key, and opens the URL with an ACTION_VIEW intent. A blank name yields no links,
 * so nothing is drawn.
 */
package app.renvatia.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.core.design.R

/** Brand color from an app-authored limited list — no remote label or logo source. */
@Composable
fun TripPlaceInfo(name: String, modifier: Modifier = Modifier) {
    val links = placeSearchLinks(name)
    // An empty list only comes from a blank or all-whitespace name, and returning here skips the
    // whole surface rather than showing a label with no buttons.
    if (links.isEmpty()) return
    // The context is read during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    Surface(
        modifier.heightIn(min = 44.dp).testTag("trip-place-info"),
        shape = Radii.md, color = C.surface, border = BorderStroke(1.dp, C.border)
    ) {
        Row(
            Modifier.heightIn(min = 44.dp).padding(start = S.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.trip_placeInfo), Modifier.widthIn(max = 44.dp),
                color = C.ink, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp, maxLines = 2, style = Txt.xs)
            Spacer(Modifier.width(S.xs))
            // Any app key other than the three named falls through to the Instagram icon, and
            // TikTok is tinted with the ink color rather than a brand mark.
            links.forEach { link ->
                val icon = when (link.app) {
                    "facebook" -> BrandIcons.facebook to BrandMarks.facebook
                    "tiktok" -> BrandIcons.tiktok to C.ink
                    "youtube" -> BrandIcons.youtube to BrandMarks.youtube
                    else -> BrandIcons.instagram to BrandMarks.instagram
                }
                // Each button gets its own spoken description from the name and the site label,
                // since the Icon itself passes a null description.
                val desc = stringResource(R.string.trip_searchOn, name, link.label)
                Box(
                    Modifier.size(38.dp, 44.dp)
                        .clickable(role = Role.Button) {
                            // runCatching swallows a failed launch, for example when no installed
                            // app handles the URL, so the tap does nothing instead of crashing.
                            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) }
                        }
                        .semantics(mergeDescendants = false) { contentDescription = desc }
                        .testTag("trip-place-${link.app}"),
                    contentAlignment = Alignment.Center
                ) { Icon(icon.first, null, Modifier.size(20.dp), tint = icon.second) }
            }
        }
    }
}

private val notTagChar = Regex("[^\\p{L}\\p{M}\\p{N}_]")    // Unicode-aware: keeps letters, marks, digits and underscore
/**
 * Used to reject results made only of digits, marks or underscores, such as "2024" from "20 24".
 */
private val letter = Regex("\\p{L}")

/**
 * Example: "Café de Flore!" becomes "CafédeFlore" after spaces and "!" are stripped, while "123 4"
 * becomes "1234", has no letter and yields "".
 */
internal fun placeHashtag(name: String): String =
    java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFC)
        .replace(notTagChar, "").take(100)   // ≤100 after filtering
        .takeIf { letter.containsMatchIn(it) }.orEmpty()   // a tag needs at least one letter

/** Web search pages where available; TikTok uses the hashtag page directly
 *  when the name yields a hashtag, and Instagram is offered only then. */
internal fun placeSearchLinks(name: String): List<PlaceSearch> {
    // The 120-character cap bounds the query and URL length, and the hashtag is later cut further
    // to 100 characters.
    val q = name.trim().take(120)
    if (q.isEmpty()) return emptyList()
    // Percent-encoding keeps spaces and reserved characters such as "&" or "#" from breaking the
    // query string.
    val enc = Uri.encode(q)
    val tag = placeHashtag(q)
    val tagEnc = Uri.encode(tag)
    // List order sets the on-screen button order, and filterNotNull drops the Instagram slot when
    // there is no hashtag.
    return listOf(
        PlaceSearch("tiktok", "TikTok", if (tag.isNotEmpty()) "https://www.tiktok.com/tag/$tagEnc" else "https://www.tiktok.com/search?q=$enc"),
        PlaceSearch("youtube", "YouTube", "https://www.youtube.com/results?search_query=$enc"),
        PlaceSearch("facebook", "Facebook", "https://www.facebook.com/search/top?q=$enc"),
        if (tag.isNotEmpty()) PlaceSearch("instagram", "Instagram", "https://www.instagram.com/explore/tags/$tagEnc/") else null
    ).filterNotNull()
}
