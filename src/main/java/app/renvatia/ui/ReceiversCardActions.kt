/*
 * Renders the action links for one receiver and passes each tap to runReceiversCard. Each call
 * gets an action built for this receiver, along with the shared coroutine scope, busy flag, error
 * text and receiver list, so that helper can drive them.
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
import app.renvatia.net.BillChatApi
import kotlinx.coroutines.CoroutineScope

/** Row of actions for one receiver: make it the default (if it isn't yet) and remove it. */
internal class ReceiversCardActions(
    private val receiver: BillChatApi.Receiver,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val list: MutableState<List<BillChatApi.Receiver>>,
) {
    @Composable
    fun Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(S.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // This parses as (!receiver.isDefault) == true, so the make-default link appears only
            // when the receiver is not already the default.
            if (!receiver.isDefault == true) {
                Text(
                    stringResource(R.string.mobile_bcMakeDefault),
                    modifier = Modifier
                        .clickable {
                            // The action is built at tap time from the receiver captured when this
                            // object was constructed, so a different receiver needs a new
                            // instance.
                            runReceiversCard(
                                scope, busy, error, list, context,
                                makeDefaultAction(context, receiver),
                            )
                        }
                        .padding(S.xs),
                    color = C.blueText,
                    style = Txt.sm,
                )
            }
            Text(
                stringResource(R.string.mobile_bcRemove),
                modifier = Modifier
                    .clickable {
                        // Remove is always offered, including for the default receiver.
                        runReceiversCard(
                            scope, busy, error, list, context,
                            removeAction(context, receiver),
                        )
                    }
                    .padding(S.xs),
                color = C.redText,
                style = Txt.sm,
            )
        }
    }
}
