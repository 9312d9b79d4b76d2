/*
 * Renders the detail body for one shared trip: reactions, an optional cover image, the date range,
 * an edit button, a link search field, the link sections and an error banner last. The caller owns
 * every mutable state. This function reads those states, writes back only the link query cut to 80
 * characters, and hands the rest unchanged to PlannerTripDetailSections.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.SharedPlannerApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SmallButton

import coil.compose.AsyncImage
import org.json.JSONObject

@Composable
internal fun ColumnScope.PlannerTripDetailForm(
    trip: SharedPlannerApi.Trip,
    enabled: Boolean,
    busy: Boolean,
    edit: () -> Unit,
    linkQuery: MutableState<String>,
    send: (JSONObject) -> Unit,
    choices: MutableState<List<Triple<String, String, String>>>,
    open: (String, String, String) -> Unit,
    descriptions: MutableState<Map<String, String>>,
    percents: MutableState<Map<String, Float>>,
    error: MutableState<Boolean>
) {
    // Reactions take input only while editing is enabled and no operation is busy.
    PlannerDatedReactions("trip", trip.id, trip.startsOn, enabled && !busy)
    // Without a cover URL no image space is reserved; with one, a 180 dp band is cropped to fill
    // the width.
    if (trip.coverUrl != null) {
        AsyncImage(
            model = trip.coverUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(180.dp),
            contentScale = ContentScale.Crop
        )
    }
    Text(plannerDate(trip.startsOn) + " — " + plannerDate(trip.endsOn), color = C.muted, style = Txt.sm)
    // The edit button appears only when enabled and is disabled while busy.
    if (enabled) SmallButton(stringResource(R.string.common_edit), onClick = edit, enabled = !busy)
    Text(stringResource(R.string.mobile_phLinks), color = C.ink, style = Txt.h3)
    val query by linkQuery
    SharedField(
        query,
        { linkQuery.value = it.take(80) },
        stringResource(R.string.mobile_phSearch)
    )
    FormGroup { PlannerTripDetailSections(trip, enabled, busy, send, choices, open, descriptions, percents) }
    val formError by error
    if (formError) Banner(stringResource(R.string.mobile_csError), BannerTone.Danger)
}
