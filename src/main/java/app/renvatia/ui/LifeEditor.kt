/*
 * The Life post editor: the screen that holds EditorContentLambda's state and saves the post, the
 * Markdown toolbar's edits, the sections' and articles' calls, and the article sheet. A post that
 * exists also gets its cover (picked and uploaded, or chosen by the server) and can be shared to a
 * handle.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.renvatia.core.design.R
import app.renvatia.data.UploadDatabase
import app.renvatia.net.LifeApi
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.Screen
import app.renvatia.ui.kit.ShareBar
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Edits [post] (a new one of [category] at [age] when null); [onDone] gets the saved post, or
 *  null when it was deleted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LifeEditorScreen(post: LifeApi.Post?, category: String, age: Int?, onBack: () -> Unit, onDone: (LifeApi.Post?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf(post?.title.orEmpty()) }
    val excerpt = remember { mutableStateOf(post?.excerpt.orEmpty()) }
    // The metadata panel starts open only for a new post, where nothing has been filled in yet.
    val metaOpen = remember { mutableStateOf(post == null) }
    val cat = remember { mutableStateOf(post?.category ?: category) }
    val ageText = remember { mutableStateOf((post?.age ?: age)?.toString().orEmpty()) }
    val place = remember { mutableStateOf(post?.locationName.orEmpty()) }
    val tripDate = remember { mutableStateOf(post?.tripDate.orEmpty()) }
    // A new post's slug is derived from the category and age it was opened with, and a later
    // change of category in the form does not recompute it.
    val slug = remember { mutableStateOf(post?.slug ?: LifeApi.slugFor(category, age)) }
    val titleEn = remember { mutableStateOf(post?.titleEn.orEmpty()) }
    val tags = remember { mutableStateOf(post?.tags.orEmpty().joinToString(", ")) }
    val pickCover = remember { mutableStateOf(false) }
    val split = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf(false) }
    val body = remember { mutableStateOf(TextFieldValue(post?.content.orEmpty())) }
    val editorSide = remember { mutableStateOf(false) }
    val sections = remember { mutableStateOf(post?.sections.orEmpty()) }
    val editingArticle = remember { mutableStateOf<Pair<LifeApi.Section, LifeApi.Article?>?>(null) }
    val published = remember { mutableStateOf(post?.status == "published") }
    val busy = remember { mutableStateOf(false) }
    // The cover is held here until Save and sent with the draft; the picker, the upload watcher
    // and autoCover only change this state, not the server's post.
    val coverFileId = remember { mutableStateOf(post?.coverFileId) }
    // Replaces the whole body with the chosen document's text, dropping the old selection; if the
    // stream cannot be opened, the body stays as it was.
    val importMd = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { u -> context.contentResolver.openInputStream(u)?.use { body.value = TextFieldValue(it.reader().readText()) } }
    }
    // Picking a cover only queues an upload, and only for a post that already has an id; the
    // watcher below turns the finished upload into the cover.
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null && post != null) scope.launch { enqueueCoverUpload(context, uri, post) }
    }
    // The flag is reset before the picker opens, so the next time it is set to true the key
    // changes again and the picker opens again.
    LaunchedEffect(pickCover.value) {
        if (pickCover.value) { pickCover.value = false; coverPicker.launch("image/*") }
    }
    // A cover upload that finishes while the post is open becomes its cover (saved with it).
    if (post != null) LaunchedEffect(post.id) {
        // Only uploads that finish after the screen opens count, so a cover job finished earlier
        // for this post does not overwrite the current cover.
        val since = System.currentTimeMillis()
        // Of the user's upload jobs, it keeps the finished ones tagged for this post's cover and
        // takes the file id with the latest doneAt; distinctUntilChanged stops the same id from
        // being written again every time the job list is emitted.
        UploadDatabase.get(context).jobs().all(RenvaTiaAuth.userId(context).orEmpty())
            .map { jobs -> jobs.filter { it.then == "life-cover:${post.id}" && it.state == "done" && (it.doneAt ?: 0) >= since }.maxByOrNull { it.doneAt ?: 0 }?.fileId }
            .filterNotNull().distinctUntilChanged().collect { coverFileId.value = it }
    }

    // Builds a draft from every field and creates or updates the post, passing the server's copy
    // to onDone; busy disables Save until the call ends.
    fun save() {
        busy.value = true
        error.value = null
        scope.launch {
            // Tags are split on commas, trimmed, and empty ones dropped, so "trip, , food "
            // becomes trip and food; an age that is not a whole number, such as "12a", is sent as
            // null.
            val draft = LifeApi.Draft(
                slug = slug.value.trim(), title = title.value.trim(), excerpt = excerpt.value,
                content = body.value.text, coverFileId = coverFileId.value, status = if (published.value) "published" else "draft",
                category = cat.value, age = ageText.value.toIntOrNull(),
                tags = tags.value.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                titleEn = titleEn.value, tripDate = tripDate.value, locationName = place.value,
            )
            // Cancellation is rethrown so that leaving the screen stops the coroutine without
            // showing the cancellation as an error; any other failure becomes the error text.
            try {
                onDone(if (post == null) LifeApi.create(context, draft) else LifeApi.update(context, post.id, draft))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                error.value = errUser(t)
            } finally {
                // Runs after success, failure or cancellation alike, so Save never stays disabled.
                busy.value = false
            }
        }
    }

    // With a blank title, the header shows the category's label instead.
    Screen(
        title = title.value.ifBlank { lifeCategoryLabel(cat.value) },
        onBack = onBack,
        headerTrailing = {
            if (post != null) TextButton(onClick = {
                scope.launch { runCatching { LifeApi.delete(context, post.id) }.onSuccess { onDone(null) }.onFailure { error.value = errUser(it) } }
            }) { Text(stringResource(R.string.common_delete), color = C.redText) }
            PrimaryButton(stringResource(R.string.common_save), ::save, enabled = !busy.value && title.value.isNotBlank(),
                modifier = Modifier.testTag("life-editor-save"))
        },
    ) {
        // Taking the remaining weight keeps the share bar at the bottom; the editor's content is
        // built by EditorContentLambda from all this state, and the lambda it returns is invoked
        // right away.
        Box(Modifier.weight(1f)) {
            EditorContentLambda(post, scope, context, error, title, excerpt, metaOpen, cat, ageText, place, tripDate, slug,
                titleEn, tags, pickCover, stringResource(R.string.mobile_lfWrite), stringResource(R.string.mobile_lfPreview),
                importMd, split, preview, body, editorSide, sections, editingArticle, published, busy, coverFileId)()
        }
        // Only a saved post can be shared; on success the reply is the handle with one leading @,
        // so " @friend " gives "@friend", and a failed share comes back as a failed Result.
        if (post != null) ShareBar({ handle, _ ->
            runCatching { LifeApi.shareTo(context, post.id, handle); "@" + handle.trim().removePrefix("@") }
        }, Modifier.padding(S.md))
    }

    // The article sheet is shown while a section and article pair is set; a null article means a
    // new article for that section.
    editingArticle.value?.let { (section, article) ->
        ModalBottomSheet(onDismissRequest = { editingArticle.value = null }, containerColor = C.bg) {
            // Keyed on the article, so opening a different one resets the title and content
            // fields.
            val t = remember(article) { mutableStateOf(article?.title.orEmpty()) }
            val c = remember(article) { mutableStateOf(article?.content.orEmpty()) }
            Column(Modifier.fillMaxWidth().padding(S.md), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                // Removes the old copy by id and appends the saved one, so an edited article moves
                // to the end of its section and a deleted one (saved is null) just disappears.
                ArticleContent(section, error, t, c, article, scope, context) { saved ->
                    sections.value = sections.value.map { s ->
                        if (s.id != section.id) s
                        else s.copy(articles = s.articles.filter { it.id != article?.id } + listOfNotNull(saved))
                    }
                    // Closes the sheet only once the save or delete has come back.
                    editingArticle.value = null
                }.run { Content() }
            }
        }
    }
}

/** A key of the Markdown toolbar. */
@Composable
internal fun ToolKey(label: String, onClick: () -> Unit) {
    Text(label, Modifier.clickable(onClick = onClick).padding(horizontal = S.sm, vertical = S.xs), color = C.ink, style = Txt.mono)
}

/** Puts [open] before and [close] after the selection (or at the cursor). */
internal fun wrap(body: MutableState<TextFieldValue>, open: String, close: String = open) {
    // Both ends of the selection are used, in order, so a selection dragged backwards behaves like
    // a forward one.
    val v = body.value
    val a = v.selection.min
    val b = v.selection.max
    val text = v.text.substring(0, a) + open + v.text.substring(a, b) + close + v.text.substring(b)
    // The selection moves right by the length of open so it covers the same text: "ab cd" with
    // "cd" selected and "**" gives "ab **cd**" with "cd" still selected; with no selection the
    // cursor lands between the markers.
    body.value = TextFieldValue(text, TextRange(a + open.length, b + open.length))
}

/** Puts [prefix] at the start of the line the cursor is on. */
internal fun linePrefix(body: MutableState<TextFieldValue>, prefix: String) {
    val v = body.value
    // Searching from one character before the cursor keeps a cursor at the end of a line on that
    // line: in "one\ntwo" with the cursor at 3, searching from 3 would find the newline and prefix
    // "two". A cursor at 0 always means the first line, even when the text starts with a newline.
    val start = v.text.lastIndexOf('\n', (v.selection.min - 1).coerceAtLeast(0)).let { if (it < 0 || v.selection.min == 0) 0 else it + 1 }
    // The selection collapses to a cursor moved right by the prefix: "one\ntwo" with the cursor at
    // 6 and "# " gives "one\n# two" with the cursor at 8.
    body.value = TextFieldValue(v.text.substring(0, start) + prefix + v.text.substring(start),
        TextRange(v.selection.min + prefix.length))
}

/** Asks for a name. */
@Composable
internal fun NameDialogLife(title: String, placeholder: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The placeholder is the field's starting text, not a hint, so confirming it unchanged returns
    // it.
    var name by remember { mutableStateOf(placeholder) }
    // The name is trimmed on confirm, and confirm stays disabled while the field is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = C.ink, style = Txt.h3) },
        text = {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("life-name"), singleLine = true, colors = fieldColors())
        },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, Modifier.testTag("life-name-ok"), enabled = name.isNotBlank()) { Text(stringResource(R.string.common_save)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_close)) } },
        containerColor = C.surface,
    )
}

/** A section's articles; a tap opens one to edit. */
@Composable
internal fun SectionBody(
    s: LifeApi.Section,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    editingArticle: MutableState<Pair<LifeApi.Section, LifeApi.Article?>?>,
    sections: MutableState<List<LifeApi.Section>>,
    error: MutableState<String?>,
) {
    // A tap sets the section and the tapped article as the pair being edited, which opens the
    // editor's article sheet.
    Column(Modifier.padding(horizontal = S.md).padding(bottom = S.sm), verticalArrangement = Arrangement.spacedBy(S.xs)) {
        s.articles.forEach { a ->
            Row(Modifier.fillMaxWidth().clickable { editingArticle.value = s to a }.padding(vertical = S.xs)) {
                // An article with a blank title is labelled by its first 60 characters of content.
                Text(a.title?.takeIf { it.isNotBlank() } ?: a.content.orEmpty().take(60), color = C.ink, style = Txt.sm, maxLines = 1)
            }
        }
    }
}

/** Adds the section [title] to [post]. */
internal suspend fun addSection(post: LifeApi.Post, title: String, ctx: Context, sections: MutableState<List<LifeApi.Section>>, error: MutableState<String?>) {
    // The section is added to the list only after the server returns it, so the list holds the
    // server's copy with its id.
    runCatching { LifeApi.addSection(ctx, post.id, title) }
        .onSuccess { sections.value = sections.value + it }.onFailure { error.value = errUser(it) }
}

/** Removes [section] from its post. */
internal suspend fun launchSectionEdit(ctx: Context, section: LifeApi.Section, sections: MutableState<List<LifeApi.Section>>, error: MutableState<String?>) {
    // Removes the section from the list by id only after the server has deleted it; on failure the
    // list is left as it was.
    runCatching { LifeApi.deleteSection(ctx, section.id) }
        .onSuccess { sections.value = sections.value.filter { it.id != section.id } }.onFailure { error.value = errUser(it) }
}

/** Asks the server to choose [post]'s cover; [cover] takes its file id, to be saved with the post. */
internal suspend fun autoCover(post: LifeApi.Post, ctx: Context, error: MutableState<String?>, cover: MutableState<String?>) {
    // The chosen cover is kept only in state, so it reaches the post when the post is next saved.
    runCatching { LifeApi.autoCover(ctx, post.id) }.onSuccess { cover.value = it.coverFileId }.onFailure { error.value = errUser(it) }
}

/** Adds or edits an article of [section]; [onSaved] gets the server's copy. */
internal suspend fun saveArticleWithSection(
    ctx: Context, section: LifeApi.Section, article: LifeApi.Article?, title: MutableState<String>,
    content: MutableState<String>, onSaved: (LifeApi.Article?) -> Unit, error: MutableState<String?>,
) {
    // A blank title or content is sent as null, and a null article id asks the server for a new
    // article in the section.
    runCatching { LifeApi.saveArticle(ctx, section.id, title.value.ifBlank { null }, content.value.ifBlank { null }, article?.id) }
        .onSuccess(onSaved).onFailure { error.value = errUser(it) }
}

/** Deletes [article]; [onSaved] gets null. */
internal suspend fun deleteArticle(ctx: Context, article: LifeApi.Article, onSaved: (LifeApi.Article?) -> Unit, error: MutableState<String?>) {
    // Passing null to onSaved is how callers learn of the delete; the editor's sheet then drops
    // the article from its section.
    runCatching { LifeApi.deleteArticle(ctx, article.id) }.onSuccess { onSaved(null) }.onFailure { error.value = errUser(it) }
}
