/*
 * Draws a notebook's card in the shelf and the dialog used to create or edit a notebook. BookCard
 * loads its page thumbnail in a producer keyed on the first page's path and the update time. It
 * checks the Thumbs cache first, then fetches PNG bytes through PenApi, decodes them and stores
 * the result back in Thumbs. BookDialog keeps title, cover and paper as local state seeded from
 * the given notebook, and hands them to onConfirm only when Save is pressed.
 */
package app.renvatia.pen

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.PenApi
import app.renvatia.ui.C
import app.renvatia.ui.PenPalette
import app.renvatia.ui.Radii
import app.renvatia.ui.TextButton
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.chunky

// A notebook card: a cover with a spine band and the first page's thumbnail,
// then the title and the page count.
@Composable
private fun BookCard(notebook: PenApi.Notebook, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Captured during composition so the producer coroutine below can pass it to PenApi.thumb.
    val ctx = LocalContext.current
    // palette.coloured decides between the notebook's own cover colour and the plain surface, and
    // between a tinted spine and a bordered page.
    val palette = PenPalette.current

    // The first page's thumbnail, cached in Thumbs; decode the bytes as a
    // bitmap and give up silently on any failure.
    val thumb by produceState<ImageBitmap?>(null, notebook.firstPage, notebook.updatedAt) {
        // A notebook without a first page keeps thumb at null, so the page box stays blank.
        val path = notebook.firstPage ?: return@produceState
        // A cache hit is looked up by both path and updatedAt, sets the bitmap and skips the
        // fetch.
        Thumbs.get(path, notebook.updatedAt)?.let { value = it; return@produceState }
        // Any exception from the fetch or decode, or a null decode, leaves value null; only a
        // successfully decoded bitmap is written to Thumbs.
        value = runCatching {
            val png = PenApi.thumb(ctx, path)
            // decodeByteArray returns null for bytes it cannot decode, which the safe calls carry
            // through to null.
            BitmapFactory.decodeByteArray(png, 0, png.size)
                ?.asImageBitmap()
                ?.also { Thumbs.put(path, notebook.updatedAt, it) }
        }.getOrNull()
    }

    // Stacks the cover, the title and the page count 6dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Aspect ratio 0.74 is width over height, so a cover 148dp wide is 200dp tall; chunky
        // draws the rounded fill and routes tap and long press.
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.74f).chunky(
                radius = 16.dp,
                surface = if (palette.coloured) PenPalette.cover(notebook.cover) else C.surface,
                onClick = onClick, onLongClick = onLongClick,
            ),
        ) {
            // Spine band along the left edge of the cover.
            Box(Modifier.fillMaxSize().padding(start = 10.dp).width(4.dp)
                .background(if (palette.coloured) C.edge.copy(alpha = 0.18f) else C.border))
            // The page inset starts at 22dp, past the spine, which runs from 10dp to 14dp, so the
            // two never overlap.
            Box(
                Modifier.fillMaxSize()
                    .padding(start = 22.dp, top = 14.dp, end = 12.dp, bottom = 14.dp)
                    .clip(Radii.sm).background(palette.page)
                    .border(1.dp, if (palette.coloured) Color.Transparent else C.border, Radii.sm),
                contentAlignment = Alignment.TopStart,
            ) {
                // The thumbnail fills the page box and is cropped to it.
                thumb?.let {
                    // Decorative only, so it has no content description.
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // Long titles are cut to one line with an ellipsis so every card keeps the same height.
        Text(
            notebook.title, color = C.ink, style = Txt.sm, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The page count is passed to the format string as text.
        Text(
            stringResource(R.string.pen_pages, notebook.pages.toString()),
            color = C.muted, style = Txt.xs,
        )
    }
}

// --------------------------------------------------------------------------
// Dialogs
// --------------------------------------------------------------------------

@Composable
private fun BookDialog(
    book: PenApi.Notebook?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onConfirm: (title: String, cover: String, paper: Paper) -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the onClick
    // lambda.
    val untitled = stringResource(R.string.pen_untitled)
    // remember has no keys, so these fields are seeded once. If book changes while the dialog is
    // shown, the fields keep their first values.
    var title by remember { mutableStateOf(book?.title ?: "") }
    // A new notebook starts with the first key of the covers map.
    var cover by remember { mutableStateOf(book?.cover ?: PenPalette.covers.keys.first()) }
    // Seeded through Paper.of from the notebook's stored paper, which is null for a new notebook.
    var paper by remember { mutableStateOf(Paper.of(book?.paper)) }

    // Save trims the title and falls back to the untitled text, so "  " is saved as that text.
    // Neither Save nor Delete closes the dialog itself; that is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(title.trim().ifEmpty { untitled }, cover, paper)
                },
            ) { Text(stringResource(R.string.action_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(if (book == null) R.string.pen_new else R.string.pen_rename), color = C.ink, style = Txt.h3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Typing changes only the local title state; nothing reaches the caller until
                // Save.
                TermTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = R.string.pen_field_title,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        stringResource(R.string.pen_paper),
                        color = C.muted,
                        style = Txt.xs,
                        fontWeight = FontWeight.Bold,
                    )
                    // Only these three Paper values are offered, whatever Paper.of returned for
                    // the seed.
                    GlassSeg(
                        value = paper,
                        onValueChange = { paper = it },
                        options = listOf(Paper.Plain, Paper.Lined, Paper.Graph),
                        label = { stringResource(it.label) },
                    )
                    // The explanation line follows the current selection because it reads paper on
                    // each recomposition.
                    Text(
                        stringResource(paper.whatItMeans),
                        color = C.muted2,
                        style = Txt.xs,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "Cover",
                        color = C.muted,
                        style = Txt.xs,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each entry draws one swatch. The swatch whose name matches cover gets a
                        // 3dp ink ring, the others a 1dp border.
                        PenPalette.covers.forEach { (name, colour) ->
                            val selected = name == cover
                            // Tapping a swatch stores the map key, not the colour, and that key is
                            // what onConfirm receives.
                            Box(
                                Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(colour)
                                    .border(
                                        if (selected) 3.dp else 1.dp,
                                        if (selected) C.ink else C.border,
                                        CircleShape,
                                    )
                                    .clickable { cover = name },
                            )
                        }
                    }
                }

                // Only offered when the caller passes a delete action.
                if (onDelete != null) {
                    // Calls onDelete directly, without asking for confirmation here.
                    TextButton(onClick = onDelete) { Text(stringResource(R.string.action_delete)) }
                }
            }
        },
        containerColor = C.surface,
    )
}
