/*
 * Renders a row of two tappable labels for one section and reports taps only by writing to state
 * that the caller owns. The add label and the cross each start a separate path and share nothing
 * but the section.
 */
package app.renvatia.ui

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SectionEditorRow(
  section: LifeApi.Section,
  scope: CoroutineScope,
  context: Context,
  editingArticle: MutableState<Pair<LifeApi.Section, LifeApi.Article?>?>,
  sections: MutableState<List<LifeApi.Section>>,
  error: MutableState<String?>,
) {
  Row(horizontalArrangement = Arrangement.spacedBy(S.xs), verticalAlignment = Alignment.Top) {
    // Tapping stores this section paired with no article: a new one.
    Text(
      "+ ${stringResource(R.string.mobile_lfArticleAdd)}",
      color = C.blueText,
      style = Txt.xs,
      modifier = Modifier
        .clickable { editingArticle.value = section to null }
        .padding(S.xs),
    )
    // Tapping runs launchSectionEdit in a coroutine on the caller's scope, passing it the shared
    // sections and error states.
    Text(
      "✕",
      color = C.redText,
      style = Txt.sm,
      modifier = Modifier
        .clickable { scope.launch { launchSectionEdit(context, section, sections, error) } }
        .padding(S.xs),
    )
  }
}
