/*
 * Shows a dialog for publishing a pass as a marketplace listing or unlisting it. A LaunchedEffect
 * keyed on passId and a reload counter loads the current draft, and a successful load fills the
 * title, description and category fields. Both buttons go through act, which runs the request in
 * the composition's coroutine scope, holds busy while it runs, and bumps the counter on success so
 * the draft is fetched again. Failures from loading or acting show as red text in the dialog,
 * while cancellation is rethrown.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.MarketplaceApi
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Any status not listed falls to the draft label, so an unrecognised value such as "archived"
 * still renders as a draft.
 */
@Composable
private fun marketStatus(status: String): String = stringResource(
  when (status) {
    "published" -> R.string.mobile_marketPublished
    "pending" -> R.string.mobile_marketPending
    "rejected" -> R.string.mobile_marketRejected
    "suspended" -> R.string.mobile_marketSuspended
    "unlisted" -> R.string.mobile_marketUnlisted
    else -> R.string.mobile_marketDraft
  }
)

@Composable
fun MarketListingDialog(passId: String, defaultTitle: String, onClose: () -> Unit) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val draft = remember { mutableStateOf<MarketplaceApi.Draft?>(null) }
  val title = remember { mutableStateOf(defaultTitle) }
  val description = remember { mutableStateOf("") }
  val category = remember { mutableStateOf("mixed") }
  val ready = remember { mutableStateOf(false) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // Incrementing this restarts the LaunchedEffect below, which is how act refreshes the draft
  // after a successful request.
  val reload = remember { mutableIntStateOf(0) }
  LaunchedEffect(passId, reload.intValue) {
    // Publish stays disabled until the load finishes, because enabled requires ready.
    ready.value = false
    runCatching { MarketplaceApi.draft(context, passId) }
      // let coroutine cancellation propagate
      .onFailure { failure -> if (failure is CancellationException) throw failure }
      .onSuccess { value ->
        draft.value = value
        // A null draft leaves the fields at their current values (defaultTitle, empty description,
        // "mixed") but still marks the dialog ready.
        value?.let {
          title.value = it.title
          description.value = it.description
          category.value = it.category
        }
        ready.value = true
      }
      .onFailure { failure -> error.value = failure.message }
  }
  // Publish needs a loaded draft, no request in flight, a non-blank title and a status other than
  // "suspended"; a title of only spaces keeps it disabled.
  val enabled = ready.value && !busy.value && title.value.isNotBlank() &&
    draft.value?.status != "suspended"

  // Publishes the listing, or unlists it when remove is true, then reloads the draft.
  fun act(remove: Boolean) {
    scope.launch {
      busy.value = true
      error.value = null
      runCatching {
        if (remove) {
          // The unlist button is only composed while draft.value is non-null, which this non-null
          // assertion depends on.
          MarketplaceApi.unlist(context, passId, draft.value!!.revision)
        } else {
          // Text is trimmed before sending, and revision 0 is sent when no draft exists yet.
          MarketplaceApi.publish(
            context,
            passId,
            title.value.trim(),
            description.value.trim(),
            category.value,
            draft.value?.revision ?: 0
          )
        }
      }
        // let coroutine cancellation propagate
        .onFailure { failure -> if (failure is CancellationException) throw failure }
        .onSuccess { reload.intValue += 1 }
        .onFailure { failure -> error.value = failure.message }
      // Runs after both success and failure, so the buttons re-enable either way.
      busy.value = false
    }
  }

  // Dismissing by back or an outside tap is ignored while busy, whereas the Close button is
  // disabled instead.
  AlertDialog(onDismissRequest = { if (!busy.value) onClose() }, confirmButton = {
    TextButton(enabled = enabled, onClick = { act(false) }) { Text(stringResource(R.string.mobile_marketPublish)) }
  }, dismissButton = { TextButton(enabled = !busy.value, onClick = onClose) { Text(stringResource(R.string.mobile_close)) } }, title = { Text(stringResource(R.string.mobile_marketTitle), color = C.ink) }, text = {
    Column(
      Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(S.sm),
      horizontalAlignment = Alignment.Start
    ) {
      Text(stringResource(R.string.mobile_marketNonAdult), color = C.muted, style = Txt.sm)
      Text(stringResource(R.string.mobile_marketReview), color = C.muted, style = Txt.xs)
      draft.value?.let { current ->
        Text(stringResource(R.string.mobile_marketStatus) + ": " + marketStatus(current.status), color = C.ink, style = Txt.sm)
        current.note?.let { note -> Text(note, color = C.muted, style = Txt.sm) }
      }
      error.value?.let { value -> Text(value, color = C.redText, style = Txt.sm) }
      // Each edit is truncated, so the title never exceeds 120 characters; the description below
      // is capped at 2000 the same way.
      OutlinedTextField(title.value, { title.value = it.take(120) }, textStyle = Txt.body, label = { Text(stringResource(R.string.mobile_title)) }, colors = fieldColors())
      OutlinedTextField(description.value, { description.value = it.take(2000) }, textStyle = Txt.body, label = { Text(stringResource(R.string.mobile_description)) }, colors = fieldColors())
      Column {
        // "mixed" has no branch of its own and takes the passSources label through the else case.
        listOf("mixed", "music", "movie", "series", "anime").forEach { preset ->
          val label = stringResource(
            when (preset) {
              "music" -> R.string.play_music
              "movie" -> R.string.play_movie
              "series" -> R.string.play_series
              "anime" -> R.string.play_anime
              else -> R.string.mobile_passSources
            }
          )
          // The chip for the current category shows as selected, and tapping one replaces
          // category.value, which publish then sends.
          Chip(label, category.value == preset) { category.value = preset }
        }
      }
      draft.value?.let { current ->
        if (current.status != "suspended") {
          // Hidden for suspended listings and disabled while a request runs; it calls act(true) to
          // unlist.
          SecondaryButton(stringResource(R.string.mobile_marketUnlist), { act(true) }, !busy.value)
        }
      }
    }
  }, containerColor = C.surface, titleContentColor = C.ink, textContentColor = C.ink)
}
