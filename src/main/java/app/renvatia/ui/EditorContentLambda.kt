/*
 * Draws the scrolling body of the life-post editor as a callable object whose state all lives in
 * MutableState fields owned by the caller, and every input writes straight back into those states.
 * Title and excerpt come first. Below them, a tappable summary line opens or closes a metadata
 * block with category, age, slug, English title, place, date, tags and cover. A
 * Write/Preview/Split control then decides whether the markdown toolbar, the body field and a
 * rendered preview appear. When post is non-null, extra controls for cover, section tabs and auto
 * cover launch suspend calls on scope, passing context and the error state. When post is null, the
 * slug is re-derived from category and age.
 */
package app.renvatia.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import app.renvatia.ui.kit.Segmented
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrollable body of the life-post editor screen.
internal class EditorContentLambda(
    private val post: LifeApi.Post?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val error: MutableState<String?>,
    private val title: MutableState<String>,
    private val excerpt: MutableState<String>,
    private val metaOpen: MutableState<Boolean>,
    private val cat: MutableState<String>,
    private val ageText: MutableState<String>,
    private val place: MutableState<String>,
    private val tripDate: MutableState<String>,
    private val slug: MutableState<String>,
    private val titleEn: MutableState<String>,
    private val tags: MutableState<String>,
    private val pickCover: MutableState<Boolean>,
    private val write: String,
    private val previewLabel: String,
    private val importMd: ManagedActivityResultLauncher<Array<String>, android.net.Uri?>,
    private val split: MutableState<Boolean>,
    private val preview: MutableState<Boolean>,
    private val body: MutableState<TextFieldValue>,
    private val editorSide: MutableState<Boolean>,
    private val sections: MutableState<List<LifeApi.Section>>,
    private val editingArticle: MutableState<Pair<LifeApi.Section, LifeApi.Article?>?>,
    private val published: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val coverFileId: MutableState<String?>,
) {
    /**
     * invoke lets an instance be called like a composable lambda; it reads every state on each
     * recomposition, so any change to the fields passed in redraws the affected parts.
     */
    @Composable
    operator fun invoke() {
        // The whole column scrolls as one unit, and the nested rows only scroll sideways; the
        // scroll state is remembered so the position survives recomposition.
        val scrollModifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        Column(
            modifier = scrollModifier.padding(S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm),
        ) {
            // The banner is shown only while error holds a message; setting error back to null
            // removes it.
            error.value?.let { Banner(text = it, tone = BannerTone.Danger) }
            // Every keystroke goes straight into title, with no trimming or validation here.
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text(stringResource(R.string.mobile_lfTitlePh), maxLines = 1) },
                singleLine = true,
                textStyle = Txt.body,
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The excerpt field is not single-line, so newlines can be typed; it shows at most
            // three lines.
            OutlinedTextField(
                value = excerpt.value,
                onValueChange = { excerpt.value = it },
                label = { Text(stringResource(R.string.mobile_lfExcerptPh), maxLines = 2) },
                maxLines = 3,
                textStyle = Txt.body,
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The summary shows an arrow for the open state and then the metadata joined by dots.
            // cat is always included, even when blank, and the other parts are dropped when blank.
            // For example, cat "c", age "34", and a blank place and date give "▸ c · age 34".
            val summary =
                (if (metaOpen.value) "▾ " else "▸ ") +
                    listOfNotNull(
                        cat.value,
                        ageText.value.takeIf { it.isNotBlank() }?.let { "age $it" },
                        place.value.takeIf { it.isNotBlank() },
                        tripDate.value.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
            // Tapping the summary flips metaOpen; the flag is held by the caller, so the open
            // state outlives this composable.
            Text(
                summary,
                color = C.blueText,
                style = Txt.sm,
                modifier =
                    Modifier
                        .clickable { metaOpen.value = !metaOpen.value }
                        .padding(vertical = S.xs),
            )
            // The metadata block is composed only while it is open, and its fields keep their
            // values when closed because the states live outside.
            if (metaOpen.value) {
                Column(verticalArrangement = Arrangement.spacedBy(S.sm)) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                    ) {
                        // One chip is drawn per category, and a chip is selected when its value
                        // equals cat.
                        LIFE_CATEGORIES.forEach { c ->
                            Chip(
                                lifeCategoryLabel(c),
                                cat.value == c,
                                {
                                    // Chronicle posts keep their category.
                                    if (post == null || post.category != "chronicle") {
                                        // A new post, or a post whose category is not chronicle,
                                        // may switch category; a chronicle post ignores the tap
                                        // entirely.
                                        cat.value = c
                                        // The slug is re-derived only for new posts, so an
                                        // existing post's slug never changes here; an empty or
                                        // non-numeric age reaches slugFor as null through
                                        // toIntOrNull.
                                        if (post == null) slug.value = LifeApi.slugFor(c, ageText.value.toIntOrNull())
                                    }
                                },
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                        // The age field keeps only digits and at most three of them, so "1a23 4"
                        // becomes "123". The slug update reads ageText after it is assigned, so it
                        // uses the filtered value.
                        OutlinedTextField(
                            value = ageText.value,
                            onValueChange = { v ->
                                ageText.value = v.filter { it.isDigit() }.take(3)
                                if (post == null) slug.value = LifeApi.slugFor(cat.value, ageText.value.toIntOrNull())
                            },
                            label = { Text(stringResource(R.string.mobile_lfAgePh), maxLines = 1) },
                            singleLine = true,
                            textStyle = Txt.mono,
                            colors = fieldColors(),
                            modifier = Modifier.weight(1f),
                        )
                        // Each disallowed character becomes its own dash, and runs are not
                        // collapsed, so "My Trip!" becomes "my-trip-". A manual slug on a new post
                        // is overwritten by the next category or age change.
                        OutlinedTextField(
                            value = slug.value,
                            // Slugs are lowercase with only letters, digits and dashes.
                            onValueChange = { slug.value = it.lowercase().replace(Regex("[^a-z0-9-]"), "-") },
                            label = { Text("slug", maxLines = 1) },
                            singleLine = true,
                            textStyle = Txt.mono,
                            colors = fieldColors(),
                            modifier = Modifier.weight(2f),
                        )
                    }
                    OutlinedTextField(
                        value = titleEn.value,
                        onValueChange = { titleEn.value = it },
                        label = { Text(stringResource(R.string.mobile_lfTitleEnPh), maxLines = 1) },
                        singleLine = true,
                        textStyle = Txt.body,
                        colors = fieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // place gets twice the width of the date field in this row.
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                        OutlinedTextField(
                            value = place.value,
                            onValueChange = { place.value = it },
                            label = { Text(stringResource(R.string.mobile_lfPlacePh), maxLines = 1) },
                            singleLine = true,
                            textStyle = Txt.body,
                            colors = fieldColors(),
                            modifier = Modifier.weight(2f),
                        )
                        // The date is cut to 10 characters, the length of the yyyy-mm-dd
                        // placeholder; the format itself is not checked, so any 10 characters
                        // pass.
                        OutlinedTextField(
                            value = tripDate.value,
                            onValueChange = { tripDate.value = it.take(10) },
                            label = { Text(stringResource(R.string.mobile_lfDatePh), maxLines = 1) },
                            singleLine = true,
                            textStyle = Txt.mono,
                            colors = fieldColors(),
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("yyyy-mm-dd") },
                        )
                    }
                    // Tags stay as one raw string, and this code does not split them.
                    OutlinedTextField(
                        value = tags.value,
                        onValueChange = { tags.value = it },
                        label = { Text(stringResource(R.string.mobile_lfTagsPh), maxLines = 1) },
                        singleLine = true,
                        textStyle = Txt.body,
                        colors = fieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Cover controls appear only for an existing post.
                    if (post != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                            // The thumbnail shows only when the post has a coverUrl; it is drawn
                            // 84 by 56 dp and clipped to Radii.sm.
                            post.coverUrl?.let { RemoteThumb(it, Modifier.height(56.dp).width(84.dp).clip(Radii.sm)) }
                            // The button only raises pickCover, and nothing in this code resets
                            // it.
                            SecondaryButton(
                                stringResource(R.string.mobile_lfCoverPick),
                                onClick = { pickCover.value = true },
                            )
                        }
                    }
                }
            }
            // The split label is read once so that the same string serves as an option and as the
            // value compared against.
            val splitLabel = stringResource(R.string.mobile_lfSplit)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.sm)) {
                // Split takes priority over preview when choosing the highlighted segment.
                // onSelect sets both flags, so at most one is true: choosing the split label gives
                // preview false and split true, and choosing write clears both.
                Segmented(
                    listOf(write, previewLabel, splitLabel),
                    if (split.value) splitLabel else if (preview.value) previewLabel else write,
                    onSelect = { v ->
                        preview.value = v == previewLabel
                        split.value = v == splitLabel
                    },
                    modifier = Modifier.weight(1f),
                )
                // The picker accepts several markdown and plain-text MIME types, plus the generic
                // binary type, so files the system labels generically can still be chosen; the
                // launcher's own callback handles the picked Uri.
                SecondaryButton(
                    stringResource(R.string.mobile_mdImport),
                    onClick = {
                        importMd.launch(arrayOf("text/markdown", "text/plain", "text/x-markdown", "application/octet-stream"))
                    },
                )
            }
            // The toolbar and the editor are hidden only in preview-only mode, so they show in
            // both write and split.
            if (!preview.value) {
                // The toolbar scrolls sideways, so every key stays reachable on narrow screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(S.xs),
                ) {
                    // The bold and italic keys pass one marker to wrap together with the body
                    // state.
                    ToolKey("B") { wrap(body, "**") }
                    ToolKey("I") { wrap(body, "_") }
                    // The heading, list, task and quote keys hand their marker to linePrefix.
                    ToolKey("H2") { linePrefix(body, "## ") }
                    ToolKey("H3") { linePrefix(body, "### ") }
                    ToolKey("•") { linePrefix(body, "- ") }
                    ToolKey("1.") { linePrefix(body, "1. ") }
                    ToolKey("☐") { linePrefix(body, "- [ ] ") }
                    // The link and image keys pass separate opening and closing strings to wrap,
                    // and the closing one carries a placeholder https URL.
                    ToolKey("link") { wrap(body, "[", "](https://)") }
                    ToolKey("img") { wrap(body, "![", "](https://)") }
                    ToolKey("</>") { wrap(body, "`") }
                    ToolKey("❝") { linePrefix(body, "> ") }
                    // The table and rule snippets start with a newline character in the string
                    // itself, so the inserted block does not join the preceding text.
                    ToolKey("▦") { linePrefix(body, "\n| A | B |\n| --- | --- |\n|  |  |\n") }
                    ToolKey("—") { linePrefix(body, "\n---\n") }
                }
                // body is a TextFieldValue, so the selection travels with the text, and wrap and
                // linePrefix receive both. The minimum height drops from 320 to 200 dp in split
                // mode to leave room for the preview.
                OutlinedTextField(
                    value = body.value,
                    onValueChange = { body.value = it },
                    label = { Text(stringResource(R.string.mobile_lfBodyPh)) },
                    textStyle = Txt.mono,
                    colors = fieldColors(),
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (split.value) 200.dp else 320.dp),
                )
            }
            // The preview is shown in both preview and split mode.
            if (preview.value || split.value) {
                // While editorSide is true the preview box is skipped; this code only reads
                // editorSide and never sets it.
                if (!editorSide.value) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = if (split.value) 200.dp else 320.dp)
                            .background(C.surface, Radii.lg)
                            .border(1.dp, C.border, Radii.lg)
                            .padding(S.md),
                    ) {
                        // A body that is empty or only whitespace shows the placeholder text
                        // instead of rendering empty markdown.
                        if (body.value.text.isBlank()) {
                            Text(stringResource(R.string.year_nothingWritten), color = C.muted, style = Txt.sm)
                        } else {
                            Markdown(body.value.text, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            // Section tabs are shown only for an existing post, since addSection needs the post.
            if (post != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.mobile_lfTabs),
                        color = C.muted,
                        style = Txt.label,
                        modifier = Modifier.weight(1f),
                    )
                    // tabAdd is remembered locally rather than held by the caller, so the dialog's
                    // open state is lost if this row leaves composition.
                    val tabAdd = remember { mutableStateOf(false) }
                    Text(
                        "+ " + stringResource(R.string.mobile_lfTabAdd),
                        color = C.blueText,
                        style = Txt.sm,
                        modifier =
                            Modifier
                                .clickable { tabAdd.value = true }
                                .padding(S.xs),
                    )
                    if (tabAdd.value) {
                        // The dialog closes before addSection is launched, so a slow call does not
                        // keep it on screen; addSection receives sections and error to update.
                        NameDialogLife(
                            title = stringResource(R.string.mobile_lfTabAdd),
                            placeholder = "",
                            onDismiss = { tabAdd.value = false },
                            onConfirm = { v ->
                                tabAdd.value = false
                                scope.launch { addSection(post, v, context, sections, error) }
                            },
                        )
                    }
                }
                // One card is drawn per section, and its title falls back to a fixed glyph when
                // the icon is null.
                sections.value.forEach { s ->
                    SectionCard(
                        title = "${s.icon ?: "▤"} ${s.title}",
                        // The section's actions and its body share editingArticle, so both see
                        // the same article being edited.
                        trailing = { SectionEditorRow(s, scope, context, editingArticle, sections, error) },
                    ) { SectionBody(s, scope, context, editingArticle, sections, error) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.mobile_publish),
                    color = C.ink,
                    style = Txt.body,
                    modifier = Modifier.weight(1f),
                )
                // The switch only writes published; nothing in this code saves it.
                Switch(
                    checked = published.value,
                    onCheckedChange = { published.value = it },
                    colors =
                        SwitchDefaults.colors(
                            checkedThumbColor = C.onBlue,
                            checkedTrackColor = C.blue,
                        ),
                )
            }
            if (post != null) {
                // The button is disabled while busy is true, but this code never sets busy itself.
                SecondaryButton(
                    stringResource(R.string.mobile_mdAutoCover),
                    onClick = { scope.launch { autoCover(post, context, error, coverFileId) } },
                    enabled = !busy.value,
                )
            }
            // The trailing spacer leaves room below the last control at the end of the scroll.
            Spacer(Modifier.height(S.xl))
        }
    }
}
