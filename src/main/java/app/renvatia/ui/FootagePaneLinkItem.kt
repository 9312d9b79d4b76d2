/*
 * Builds the public-link card of the footage pane as one lazy-list item, drawn from a link
 * snapshot and a space snapshot taken at construction. Every action except copy, share and open
 * goes through the same change helper, given the same busy, error, copied and space state holders.
 * Renew and close do not call that helper directly. Each stores a question, a label and an action
 * in confirmDelegate for whatever reads that state to run. The busy flag disables the
 * link-changing buttons and the checkbox together.
 */
package app.renvatia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.FootageApi
import app.renvatia.ui.kit.SmallButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The public link card of the footage pane. With a live link it shows the URL,
 * its expiry, copy/share/open buttons, renew and close (both asked for first)
 * and the bytes sent; without one it offers to make a link. Below that sit the
 * strip-GPS checkbox and the last error, if any.
 */
class FootagePaneLinkItem(
    private val live: FootageApi.Link?,
    private val s: FootageApi.Space,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val copiedDelegate: MutableState<Boolean>,
    private val busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val spaceDelegate: MutableState<FootageApi.Space?>,
    private val confirmDelegate: MutableState<Triple<String, String, () -> Unit>?>,
) {
    /**
     * Adds exactly one item to the receiving lazy list, so the card scrolls and recomposes as a
     * single unit.
     */
    operator fun LazyListScope.invoke() {
        item {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(Radii.lg)
                        .background(C.surface)
                        .padding(S.md)
                        .testTag("footage-link"),
                verticalArrangement = Arrangement.spacedBy(S.sm),
            ) {
                // The title and the public warning show whether or not a link exists.
                Text(stringResource(R.string.footage_link), style = Txt.body, color = C.ink)
                Text(
                    stringResource(R.string.footage_publicWarning),
                    style = Txt.xs,
                    color = C.yellowText,
                )

                // Smart-casting live works because it is a private val, so the branch below can
                // read its url and expiry without null checks.
                if (live != null) {
                    Text(
                        live.url,
                        style = Txt.xs,
                        color = C.ink,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(Radii.md)
                            .background(C.raise)
                            .padding(S.sm),
                    )
                    // The expiry time comes from the link's expiresAt, formatted by whenOf.
                    Text(
                        stringResource(R.string.footage_expires, whenOf(live.expiresAt)),
                        style = Txt.xs,
                        color = C.green,
                    )

                    // The copied and shared link asks to be opened in an external browser.
                    val openable = "${live.url}?openExternalBrowser=1"
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The label switches from copy to copied once copiedDelegate is true, and
                        // the copy handler never sets it back to false.
                        SmallButton(
                            if (copiedDelegate.value) {
                                stringResource(R.string.footage_copied)
                            } else {
                                stringResource(R.string.footage_copy)
                            },
                            onClick = {
                                val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("footage", openable))
                                copiedDelegate.value = true
                            },
                            selected = true,
                        )
                        // The chooser is titled with the space's folder name and sends the
                        // openable text, not the plain URL.
                        SmallButton(
                            stringResource(R.string.footage_share),
                            onClick = {
                                ctx.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, openable),
                                        s.folderName,
                                    ),
                                )
                            },
                        )
                        // Open views the plain URL without the external-browser query. runCatching
                        // swallows any failure to start an activity, so the button then does
                        // nothing visible.
                        SmallButton(
                            stringResource(R.string.footage_open),
                            onClick = {
                                runCatching {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(live.url)))
                                }
                            },
                        )
                    }

                    // This row holds the two actions that change the live link, and each asks for
                    // confirmation first.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // stringResource is composable and cannot be called inside onClick, so the
                        // question and label texts are resolved here and captured by the click
                        // lambdas.
                        val renewAsk = stringResource(R.string.footage_renewAsk)
                        val closeAsk = stringResource(R.string.footage_closeAsk)
                        val renewLabel = stringResource(R.string.footage_renew)
                        val closeLabel = stringResource(R.string.footage_close)
                        // A click only stores the triple of question, confirm label and action.
                        // The renewal itself runs only if the reader of confirmDelegate invokes
                        // that action.
                        SmallButton(
                            text = stringResource(R.string.footage_renew),
                            onClick = {
                                confirmDelegate.value = Triple(renewAsk, renewLabel) {
                                    change(scope, busyDelegate, errorDelegate, copiedDelegate, spaceDelegate) {
                                        FootageApi.newLink(ctx)
                                    }
                                }
                            },
                            enabled = !busyDelegate.value
                        )
                        // Close follows the same confirmation path as renew and is drawn with
                        // danger styling.
                        SmallButton(
                            stringResource(R.string.footage_close), onClick = {
                                confirmDelegate.value = Triple(closeAsk, closeLabel) {
                                    change(scope, busyDelegate, errorDelegate, copiedDelegate, spaceDelegate) {
                                        FootageApi.closeLink(ctx)
                                    }
                                }
                            }, danger = true,
                            enabled = !busyDelegate.value
                        )
                    }

                    // Shows the bytes already sent through the link against the link's cap, both
                    // formatted by sizeWords from the space snapshot.
                    Text(
                        stringResource(R.string.footage_sent, sizeWords(s.linkBytes), sizeWords(s.linkCap)),
                        style = Txt.xs, color = C.muted,
                    )
                } else {
                    // This branch is taken only when no live link was passed in.
                    Text(
                        stringResource(R.string.footage_noLink),
                        style = Txt.xs,
                        color = C.muted,
                    )
                    // Making a link is not confirmed first. It goes straight to change, and the
                    // test tag lets UI tests find this button.
                    SmallButton(
                        stringResource(R.string.footage_makeLink),
                        onClick = {
                            change(scope, busyDelegate, errorDelegate, copiedDelegate, spaceDelegate) {
                                FootageApi.newLink(ctx)
                            }
                        },
                        selected = true,
                        modifier = Modifier.testTag("footage-make-link"),
                        enabled = !busyDelegate.value
                    )
                }

                // The GPS row sits outside the link branch, so it shows whether or not a link
                // exists.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box always shows s.stripGps, which is a fixed constructor value. A click
                    // only sends the new value through change, and the box keeps its old state
                    // until a new space snapshot builds a new card.
                    Checkbox(
                        checked = s.stripGps,
                        onCheckedChange = { checked ->
                            change(scope, busyDelegate, errorDelegate, copiedDelegate, spaceDelegate) {
                                FootageApi.setStrip(ctx, checked)
                            }
                        },
                        enabled = !busyDelegate.value,
                    )
                    // weight(1f) gives the label all the width the checkbox leaves in the row.
                    Text(
                        stringResource(R.string.footage_stripGps),
                        style = Txt.sm,
                        color = C.ink,
                        modifier = Modifier.weight(1f)
                    )
                }

                // Reading the state here makes the card recompose when the error changes. A null
                // error shows nothing, and any other value shows in red under the checkbox.
                val error = errorDelegate.value
                if (error != null) {
                    Text(
                        error,
                        style = Txt.xs, color = C.redText,
                    )
                }
            }
        }
    }


    /**
     * Runs one space-level edit, one at a time: the space it returns replaces the shown one, a
     * failure shows its message; a changed link is not yet copied.
     */
    private fun change(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String?>,
        copied: MutableState<Boolean>,
        space: MutableState<FootageApi.Space?>,
        work: suspend () -> FootageApi.Space?,
    ) {
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            runCatching { work() }.onSuccess { space.value = it; copied.value = false }.onFailure { error.value = it.message }
            busy.value = false
        }
    }
}
