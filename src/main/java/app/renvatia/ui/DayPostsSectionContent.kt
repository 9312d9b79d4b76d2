/*
 * Renders a section for writing and listing day posts: a text field, a post button, an error line,
 * posts grouped by date with their local time and a delete icon, and an automatic load-more
 * trigger. Every piece of state comes in as a MutableState owned by the caller, so reading it
 * inside invoke recomposes the section when it changes. The post button and the load-more callback
 * both set busy to true before launching work on scope, and busy also disables the button.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.kit.AutoLoadMore
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.fieldColors
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Holds only references to caller-owned state plus the scope and context that the launched fetches
 * need.
 */
internal class DayPostsSectionContent(
    val text: MutableState<String>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val ctx: android.content.Context,
    val today: LocalDate,
    val busy: MutableState<Boolean>,
    val posts: MutableState<List<app.renvatia.net.CalendarApi.DayPost>?>,
    val failed: MutableState<String?>,
    val askingPost: MutableState<app.renvatia.net.CalendarApi.DayPost?>,
    val next: MutableState<String?>
) {
    /**
     * Declared as a ColumnScope extension so it can only be invoked from inside a parent Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(horizontal = S.md).padding(bottom = S.md),
            verticalArrangement = Arrangement.spacedBy(S.sm)
        ) {
            val t = text.value
            OutlinedTextField(
                value = t, 
                onValueChange = { text.value = it.take(1000) },
                modifier = Modifier.fillMaxWidth(), 
                textStyle = Txt.body, 
                placeholder = { Text(stringResource(R.string.mobile_dpPlaceholder)) },
                minLines = 2,
                colors = fieldColors()
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                PrimaryButton(
                    text = stringResource(R.string.mobile_dpPost), 
                    onClick = {
                        busy.value = true
                        scope.launch { 
                            fetchDayPosts(ctx, today, text, posts, failed, busy) 
                        }
                    }, 
                    enabled = !busy.value && t.isNotBlank()
                )
            }

            failed.value?.let { Text(it, color = C.redText, style = Txt.xs) }
            val list = posts.value
            // A null list means nothing is loaded yet and shows nothing, while an empty list shows
            // the empty message.
            if (list != null && list.isEmpty()) Text(stringResource(R.string.mobile_dpEmpty), color = C.muted, style = Txt.sm)
            // Null is treated as empty so the grouping loop below draws nothing.
            val ps: List<app.renvatia.net.CalendarApi.DayPost> = list ?: emptyList()
            
            // Posts grouped by day; the raw date is shown when it can't be parsed.
            val byDay = ps.groupBy { it.date }
            for ((d, plist) in byDay) {
                val pretty = runCatching { pretty(LocalDate.parse(d)) }.getOrDefault(d)
                Text(pretty, color = C.muted, style = Txt.xs, fontWeight = FontWeight.Bold)
                for (p in plist) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(Radii.md)
                            .background(C.raise)
                            .padding(horizontal = S.sm, vertical = S.xs),
                        horizontalArrangement = Arrangement.spacedBy(S.xs),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(p.content, Modifier.weight(1f), style = Txt.body, color = C.ink)
                        // createdAt must carry an offset; it is shifted into the device zone and
                        // shown as 24-hour time, so 09:15 at offset zero appears as 11:15 in a
                        // UTC+2 zone.
                        val tm = runCatching {
                            OffsetDateTime.parse(p.createdAt).atZoneSameInstant(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("HH:mm"))
                        }.getOrDefault("")
                        Text(tm, color = C.muted, style = Txt.xs)
                        Box(
                            Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .clickable { askingPost.value = p },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Ink.delete, contentDescription = stringResource(R.string.common_delete), modifier = Modifier.size(16.dp), tint = C.iconTone)
                        }
                    }
                }
            }
            // The cursor is copied into a local so the callback uses the value read during this
            // composition.
            val cur = next.value
            if (cur != null) {
                // Shown only while a next cursor exists, and it receives busy along with that
                // cursor.
                AutoLoadMore(busy.value, cur, {
                    busy.value = true
                    scope.launch {
                        fetchMoreDayPosts(ctx, cur, posts, next, busy)
                    }
                })
            }
        }
    }
}
