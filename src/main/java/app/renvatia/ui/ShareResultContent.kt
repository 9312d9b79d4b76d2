/*
 * Lays out a received block and a sent block of share results, picking the layout from the width
 * the parent offers. The caller owns shareSent: in the narrow layout it chooses the visible block
 * and is written when a segment is picked. The wide layout ignores it, so the choice is kept if
 * the width shrinks again.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.renvatia.ui.kit.Segmented

// 「已收到」/「我送出」兩塊內容：寬度 ≥ 900dp 時左右並排，各帶小標題；
// 較窄時改成上方分段切換，一次只顯示其中一塊。
@Composable
private fun ShareResultContent(
    receivedLabel: String,
    receivedBlock: @Composable ColumnScope.() -> Unit,
    sentLabel: String,
    sentBlock: @Composable ColumnScope.() -> Unit,
    shareSent: MutableState<Boolean>,
) {
    // maxWidth comes from the incoming constraints, so the switch follows the space given to this
    // composable, not the screen size.
    BoxWithConstraints {
        if (maxWidth >= 900.dp) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(S.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width left after the gap evenly between the two
                // columns.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.md), horizontalAlignment = Alignment.Start) {
                    Text(receivedLabel, style = Txt.h3, color = C.ink,
                        modifier = Modifier.padding(start = S.xs))
                    receivedBlock()
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(S.md), horizontalAlignment = Alignment.Start) {
                    Text(sentLabel, style = Txt.h3, color = C.ink,
                        modifier = Modifier.padding(start = S.xs))
                    sentBlock()
                }
            }
        } else {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(S.sm)) {
                // Segments are matched by label text, so if both labels are equal, picking either
                // sets shareSent to true.
                Segmented(
                    listOf(receivedLabel, sentLabel),
                    if (shareSent.value) sentLabel else receivedLabel,
                    remember(sentLabel) { { it: String -> shareSent.value = it == sentLabel } },
                    Modifier.fillMaxWidth(),
                    36.dp,
                )
                // Only the chosen block is composed, so switching drops any state remembered
                // inside the hidden block.
                if (shareSent.value) sentBlock() else receivedBlock()
            }
        }
    }
}
