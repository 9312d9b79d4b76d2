/*
 * Renders a log console inside a caller's Column: a header with a status dot, an event count and a
 * Clear button, then a bounded scrolling list of log lines. The caller supplies both the
 * ScrollState and the LogLine list at construction, and this class only reads them. Clear goes to
 * LogBus rather than editing the list held here.
 */
package app.renvatia.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.renvatia.LogBus
import app.renvatia.LogLine
import app.renvatia.core.design.R

/**
 * The console card content: a header row (status dot, event count, Clear),
 * a hairline divider, then a height-bounded, scrollable event log. The empty
 * state shows a single "no events" line; entries render `time tag msg` in the
 * mono font at xs size with a 15sp line height. Only the `tag` column is
 * colored per tag; the message body stays ink. Clear empties [LogBus].
 */
class ConsoleCardContent internal constructor(
    private val scroll: ScrollState,
    private val lines: List<LogLine>,
) {
    /**
     * As an operator extension on ColumnScope, an instance is drawn inside a Column by calling it
     * like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is green once any line exists and muted when the list is empty.
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .clip(Radii.pill)
                        .background(if (lines.isEmpty()) muted else C.green),
                )
                Spacer(Modifier.width(8.dp))
                // The count is lines.size turned into text for the string resource, so three lines
                // pass "3". weight(1f) gives this text the leftover width, which pushes Clear to
                // the right edge.
                Text(
                    stringResource(R.string.mobile_woEvents, lines.size.toString()),
                    modifier = Modifier.weight(1f),
                    style = Txt.xs,
                    color = muted,
                )
                // This empties LogBus, not the list held by this instance, so the rows change only
                // when the caller composes a new instance with a new list.
                TextButton(onClick = { LogBus.clear() }) {
                    Text(
                        text = stringResource(R.string.mobile_woClear),
                        color = muted,
                    )
                }
            }

            HorizontalDivider(color = divider, thickness = 0.5.dp)

            // heightIn comes before verticalScroll, so it caps the visible area at 100–220dp while
            // longer content scrolls inside it. The padding placed after the scroll moves with the
            // content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 100.dp, max = 220.dp)
                    .verticalScroll(scroll)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // On an empty list the loop below draws nothing, so this line is the only content.
                if (lines.isEmpty()) {
                    Text(
                        text = stringResource(R.string.mobile_woNoEvents),
                        style = Txt.xs,
                        color = muted,
                        fontFamily = Fonts.mono,
                    )
                }

                for (line in lines) {
                    // Top alignment and the shared 15sp line height keep time and tag level with
                    // the first line of a message that wraps.
                    Row(
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = line.time,
                            style = Txt.xs,
                            color = muted,
                            fontFamily = Fonts.mono,
                            lineHeight = 15.sp,
                        )
                        Spacer(Modifier.width(6.dp))
                        // padEnd(4) right-pads short tags so messages line up in the mono font, so
                        // "UI" becomes "UI  ". Longer tags are left as is and shift their message
                        // right.
                        Text(
                            text = line.tag.padEnd(4),
                            style = Txt.xs,
                            // Color keyed by the tag itself.
                            color = tagColor(line.tag),
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Fonts.mono,
                            lineHeight = 15.sp,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = line.msg,
                            style = Txt.xs,
                            color = C.ink,
                            fontFamily = Fonts.mono,
                            lineHeight = 15.sp,
                        )
                    }
                }
            }
        }
    }
}
