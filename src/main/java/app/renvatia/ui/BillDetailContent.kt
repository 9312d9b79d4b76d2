/*
 * Renders the body of a bill's detail view as a vertical stack of composables, with most state
 * hoisted to the caller through MutableState parameters so the surrounding sheet can show
 * originals, QR codes and the delete confirmation. A local acting key serializes mutations: act
 * sets it, launches the work on the caller's scope and clears it when the work ends, while the
 * ledger and people sections read it to disable their controls. Share and copy call the platform
 * chooser and clipboard directly; edit and delete only signal the caller.
 */
package app.renvatia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.DangerButton
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton
import app.renvatia.ui.kit.SectionCard
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bill detail sheet content: receipt, ledger, people, items and the
 * share/edit/delete actions. Each mutation runs through `act`, which
 * calls `onChanged` on success.
 */
@Composable
internal fun BillDetailContent(
    bill: ThingsApi.Bill,
    onChanged: () -> Unit,
    errorState: MutableState<String?>,
    originalState: MutableState<Pair<String?, String>?>,
    deletingState: MutableState<Boolean>,
    shares: Map<String, Double>,
    scope: CoroutineScope,
    ctx: Context,
    qrForState: MutableState<String?>,
    link: String,
    onEdit: () -> Unit,
    confirmDeleteState: MutableState<Boolean>,
) {
    // Delegating with `by` routes reads and writes to the caller's states, so assigning error or
    // original here is seen by their owner; deleting is only read here.
    var error by errorState
    var original by originalState
    val deleting by deletingState
    var confirmDelete by confirmDeleteState
    // Key of the running mutation, or null when idle; it is remembered locally, so it starts as
    // null each time this content enters composition.
    var acting by remember { mutableStateOf<String?>(null) }

    // Runs one mutation at a time; refreshes on success, shows the error otherwise.
    fun act(key: String, block: suspend () -> Unit) {
        // A call made while another runs is dropped, not queued: tapping two people's actions
        // quickly runs only the first.
        if (acting != null) return
        acting = key
        // Clearing the old error first makes the banner vanish as soon as a new action starts.
        error = null
        scope.launch {
            val result = try {
                Result.success(block())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { onChanged() }
            // A failure whose message is null sets error to null, so no banner appears for it.
            result.exceptionOrNull()?.let { error = it.message }
            // acting is cleared after onChanged has been called on success, and on failure too.
            acting = null
        }
    }

    if (error != null) {
        // The non-null assertion is needed because a delegated property cannot be smart-cast after
        // the null check.
        Banner(error!!, BannerTone.Danger)
    }

    // Receipt thumbnail; tapping opens the original.
    bill.receiptUrl?.let { url ->
        RemoteThumb(
            data = url,
            modifier = Modifier.fillMaxWidth().height(160.dp).clip(Radii.lg)
                .clickable { original = bill.receiptFileId to url },
            contentScale = ContentScale.Fit,
        )
    }

    // Ledger; disabled while an action or a delete is running.
    BillPayments(
        bill,
        onChanged,
        acting == null && !deleting,
        { acting = if (it) "cash" else null },
    )

    SectionCard(title = stringResource(R.string.mobile_thPeople)) {
        // Passing ::act makes the people section's actions share the same one-at-a-time lock and
        // error banner as the rest of this view.
        billDetailPeople(bill, shares, ctx, acting, qrForState, originalState, ::act)
    }

    SectionCard(title = stringResource(R.string.mobile_thItems)) {
        // Only the bill is passed, so the items section has no way to start mutations from here.
        BillDetailItems(bill)
    }

    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row evenly between the two buttons.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The shared text appends the bill's version as a v parameter, so version 3 gives the
            // link followed by ?v=3, while the copy button copies the bare link.
            PrimaryButton(
                text = stringResource(R.string.mobile_thShare),
                onClick = {
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, "$link?v=${bill.version}"),
                            ctx.getString(R.string.mobile_shareTo),
                        ),
                    )
                },
            )
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The clip label passed to newPlainText names the clip and is not part of the copied
            // text.
            SecondaryButton(
                text = stringResource(R.string.bills_copyLink),
                onClick = {
                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("1ife", link))
                    Toast.makeText(
                        ctx, ctx.getString(R.string.mobile_filesLinkCopied), Toast.LENGTH_SHORT,
                    ).show()
                },
            )
        }
    }

    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(S.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Edit is not disabled while an action or a delete is running.
            SecondaryButton(
                text = stringResource(R.string.common_edit),
                onClick = onEdit,
            )
        }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Tapping only sets confirmDelete; the caller owns the confirmation and the deletion,
            // and the button stays disabled while deleting is true.
            DangerButton(
                text = stringResource(R.string.common_delete),
                onClick = { confirmDelete = true },
                enabled = !deleting,
            )
        }
    }
}
