/*
 * One shared bill as each member sees it (BillChatApi.card): how many have paid and what is still
 * out, every person's share and state, and for the signed-in member their own share: the
 * PromptPay QR of what they still owe, which they can save to the gallery (saveBillCardQr). The
 * collector confirms or turns down the payments members say they made. [onEdit] edits the bill.
 */
package app.renvatia.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.ApiClient
import app.renvatia.net.BillChatApi
import app.renvatia.net.PromptPay
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.ui.kit.SmallButton
import app.renvatia.ui.kit.chunky
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BillCard(billId: String, spaceId: String, onEdit: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each new value of changes restarts the effect below, which fetches the card again.
    val changes by ApiClient.changes.collectAsState()
    // The card is keyed on billId, so switching bills clears it to null; the error is not keyed
    // and carries over.
    var card by remember(billId) { mutableStateOf<BillChatApi.Card?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // saveBillCardQr is handed this state and may fill it; it is shown under the save button when
    // not empty.
    val note = remember(billId) { mutableStateOf("") }
    // Cancellation is rethrown so a restart on new keys is not shown as an error; any other
    // failure keeps the last card and shows its message.
    LaunchedEffect(billId, changes) {
        try {
            card = BillChatApi.card(ctx, billId)
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }
    // Until a card has loaded, only the error line or nothing is drawn, and the rest of the
    // composable is skipped.
    val c = card ?: run { error?.let { Text(it, color = C.redText, style = Txt.xs) }; return }
    Column(
        Modifier.fillMaxWidth().chunky(16.dp).padding(S.sm).testTag("bill-card"),
        verticalArrangement = Arrangement.spacedBy(S.xs),
    ) {
        // For example "2 / 5", then the outstanding amount; the line turns blue once the bill is
        // done.
        Text(
            "${c.paidPeople} / ${c.totalPeople} · ${stringResource(R.string.mobile_sfOutstanding)} ${sharedMoney(c.outstandingMinor)}",
            color = if (c.done) C.blueText else C.ink, style = Txt.sm, fontWeight = FontWeight.SemiBold,
        )
        c.people.forEach { p ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(p.name, Modifier.weight(1f), color = C.ink, style = Txt.sm)
                // A person reads as settled only when their remaining amount is exactly 0;
                // otherwise it shows paid against owed, for example 50.00 / 120.00.
                Text(
                    if (p.remainingMinor == 0L) stringResource(R.string.mobile_sfSettled)
                    else "${sharedMoney(p.paidMinor)} / ${sharedMoney(p.amountMinor)}",
                    color = if (p.remainingMinor == 0L) C.blueText else C.muted, style = Txt.xs,
                )
            }
        }
        // My share: the QR of what is left, to pay from a bank app or keep in the gallery.
        val payload = c.promptpay?.takeIf { c.inBill && !c.isCollector && !c.voided && c.remainingMinor > 0 }
            ?.let { PromptPay.payload(it, c.remainingMinor / 100.0) }
        // A QR appears only for a member who is not the collector, on a bill that is not voided,
        // with something left to pay and a PromptPay target; 12550 minor units are passed as
        // 125.5.
        if (payload != null) {
            // The 720-pixel bitmap is rebuilt only when the payload changes, and is drawn at 200
            // dp.
            val bitmap: Bitmap = remember(payload) { qrBitmap(payload, 720) }
            Image(bitmap.asImageBitmap(), stringResource(R.string.bills_promptpay), Modifier.size(200.dp).align(Alignment.CenterHorizontally))
            Text("${c.collectorName} · ${sharedMoney(c.remainingMinor)}", color = C.ink, style = Txt.sm)
            SmallButton(stringResource(R.string.bills_saveQr), {
                // My name is found by matching the signed-in user id in the people list; it is
                // empty when there is no match.
                val me = c.people.firstOrNull { it.userId == RenvaTiaAuth.userId(ctx) }?.name.orEmpty()
                scope.launch {
                    runCatching { saveBillCardQr(ctx, bitmap, c.remainingMinor, c, me, note) }
                        .onFailure { if (it is CancellationException) throw it; error = it.message }
                }
            }, icon = Ph.qrCode)
            if (note.value.isNotEmpty()) Text(note.value, color = C.muted, style = Txt.xs)
        }
        // The collector's claims to check: a payment a member says they made.
        if (c.isCollector) c.claims.filter { it.status == "pending" }.forEach { claim ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(S.xs)) {
                // A payer who is not in the people list shows an empty name.
                val who = c.people.firstOrNull { it.userId == claim.payerId }?.name.orEmpty()
                Text("$who · ${sharedMoney(claim.amountMinor)}", Modifier.weight(1f), color = C.ink, style = Txt.sm)
                // Each pending claim gets an accept and a decline button, which send
                // "claim.confirm" and "claim.reject"; accept is drawn as selected.
                listOf("claim.confirm" to R.string.chat_accept, "claim.reject" to R.string.chat_decline).forEach { (type, label) ->
                    SmallButton(stringResource(label), {
                        // One busy flag covers every claim button, so all of them stay disabled
                        // until the command ends.
                        busy = true
                        scope.launch {
                            try {
                                // The command is sent to the space, not the bill, and names the
                                // claim by its id.
                                BillChatApi.command(ctx, spaceId, JSONObject().put("type", type).put("claimId", claim.id))
                                // The change is signalled only after the command succeeds.
                                ApiClient.changed(SharedFinancePath)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                error = e.message
                            } finally {
                                // busy is reset on success, on failure and on cancellation.
                                busy = false
                            }
                        }
                    }, enabled = !busy, selected = type == "claim.confirm")
                }
            }
        }
        onEdit?.let { SmallButton(stringResource(R.string.common_edit), it, icon = Ph.pencilSimple) }
        // Errors from the load, the QR save and the claim commands all share this one line.
        error?.let { Text(it, color = C.redText, style = Txt.xs) }
    }
}

private const val SharedFinancePath = app.renvatia.net.SharedFinanceApi.PATH
