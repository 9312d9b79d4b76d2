/*
 * Draws one holiday entry of a day's agenda as a row. A weighted label joins a localized holiday
 * prefix and the holiday name, and a fixed-size image beside it is loaded asynchronously by Coil
 * from the model that holidayArt returns for that name.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import coil.compose.AsyncImage

// A holiday row in red text, with the holiday's art beside it.
class DayAgendaHoliday(
    private val holiday: String,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label reads prefix, middle dot, then name. Weight 1f lets it take whatever width
            // the image leaves.
            Text(
                "${stringResource(R.string.mobile_calHoliday)} · $holiday",
                color = C.redText,
                style = Txt.sm,
                modifier = Modifier.weight(1f),
            )
            // The null content description keeps screen readers from announcing the image. The 84
            // by 56 dp box keeps its size whether or not the image loads.
            AsyncImage(
                holidayArt(holiday),
                null,
                modifier = Modifier.size(width = 84.dp, height = 56.dp),
            )
        }
    }
}
