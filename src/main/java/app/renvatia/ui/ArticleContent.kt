/*
 * Renders the form for editing an article inside a section: the section heading, an optional error
 * banner, title and body fields, and save and delete buttons. The caller owns every MutableState
 * passed in. Typing here writes straight into those holders, and an error set anywhere shows up on
 * the next recomposition. Save and delete run in the supplied coroutine scope and receive the same
 * states and onSaved callback, so the composable never waits on them.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArticleContent(
    private val section: LifeApi.Section,
    val error: MutableState<String?>,
    val title: MutableState<String>,
    val content: MutableState<String>,
    val article: LifeApi.Article?,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onSaved: (LifeApi.Article?) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(section.title, style = Txt.h3, color = C.ink)
        // The banner is shown only while error holds a non-null message. Setting it back to null
        // removes the banner.
        error.value?.let { Banner(it, tone = BannerTone.Danger) }
        OutlinedTextField(
            title.value, { title.value = it }, Modifier.fillMaxWidth(),
            singleLine = true, label = { Text(stringResource(R.string.field_title)) }, textStyle = Txt.body,
            colors = fieldColors(),
        )
        // The body field is multi-line and at least 200dp tall. It uses the monospace style
        // because it holds markdown source, as its label says.
        OutlinedTextField(
            content.value, { content.value = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp),
            label = { Text(stringResource(R.string.field_body_markdown)) }, textStyle = Txt.mono, colors = fieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Save is enabled when either field has non-whitespace text, so an article with
                // only a title or only a body can be saved. If the title is "  " and the body is
                // "", both are blank and the button is disabled.
                PrimaryButton(stringResource(R.string.common_save), { scope.launch { saveArticleWithSection(ctx,section,article,title,content,onSaved,error) } }, enabled = title.value.isNotBlank() || content.value.isNotBlank())
            }
            // Delete appears only when an existing article was passed in. For a new article
            // (null), the save Box is the only weighted child, so it takes the full row width.
            if (article != null) Box(Modifier.weight(1f)) { DangerButton(stringResource(R.string.common_delete), { scope.launch { deleteArticle(ctx,article,onSaved,error) } }) }
        }
    }
}
