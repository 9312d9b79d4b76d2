/*
 * Shows the trip search field inside a full-width box, with a one-line placeholder that truncates
 * with an ellipsis and appears only while the query text is empty. The caller supplies the actual
 * input as the inner content.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.renvatia.core.design.R

@Composable
private fun NativeTripSearchBox(
  query: MutableState<String>,
  inner: @Composable () -> Unit,
) {
  Box(
    modifier = Modifier.fillMaxWidth(),
    contentAlignment = Alignment.CenterStart,
  ) {
    // Placeholder shown while the search field is empty
    if (query.value.isEmpty()) {
      Text(
        stringResource(R.string.plans_searchPlace),
        color = C.muted,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = Txt.sm,
      )
    }
    // The inner field is drawn after the placeholder, so it sits on top of it and both start from
    // the same left edge.
    inner()
  }
}
