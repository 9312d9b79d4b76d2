/*
 * Renders the edit menu for a movie's category, title and year, writing every edit straight into
 * caller-supplied MutableState holders rather than keeping its own copies. Invoking the class
 * builds a scrollable column. Category chips appear only for items that were not shared; the title
 * and year fields always appear. Because the holders are shared, each change is visible to whoever
 * created them and triggers recomposition here.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.MusicApi
import app.renvatia.ui.kit.fieldColors

/**
 * Holds no state of its own: each invoke reads the current values of catalog, title and year.
 */
internal class PlayScreenMovieMenuLambda(
    private val movie: MusicApi.Movie,
    private val catalog: MutableState<String>,
    private val title: MutableState<String>,
    private val year: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The height cap combined with verticalScroll makes content taller than 440dp scroll
        // instead of growing the menu.
        Column(
            modifier = Modifier
                .heightIn(max = 440.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement =
                Arrangement.spacedBy(S.sm),
            horizontalAlignment = Alignment.Start
        ) {
            // Shared items get no chips, so their catalog value is left as it already is.
            if (movie.sharedFrom == null) {
                Text(
                    text = stringResource(R.string.mobile_mediaCategory),
                    color = C.muted,
                    style = Txt.sm
                )
                // Selection compares catalog.value with the key string. If catalog holds a key
                // whose chip is filtered out, for example "movie" on an item with a seriesId, no
                // chip shows as selected until the user picks one.
                Column(
                    verticalArrangement =
                        Arrangement.spacedBy(S.xs),
                    horizontalAlignment = Alignment.Start
                ) {
                    // "movie" is offered only when the item is not part of a series
                    listOf(
                        "movie",
                        "series",
                        "anime"
                    ).filter { it !=
                        "movie" || movie.seriesId == null }.forEach { s ->
                            Chip(
                                label =
                                    stringResource(
                                        when (s) {
                                            "anime" ->
                                                R.string.play_anime

                                            "series" ->
                                                R.string.play_series

                                            else ->
                                                R.string.play_movie
                                        }
                                    ),
                                selected = catalog.value ==
                                    s,
                                onClick = {
                                    catalog.value = s
                                }
                            )
                        }
                }
            }
            // Accepts any text; only the singleLine setting restricts it.
            OutlinedTextField(
                value = title.value,
                onValueChange = {
                    title.value = it
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.body,
                singleLine = true,
                colors =
                    fieldColors()
            )
            // Pasting "19a85x2" keeps the digits 1,9,8,5,2 and take(4) stores "1985". An empty
            // result is allowed.
            OutlinedTextField(
                value = year.value,
                onValueChange = { s ->
                    // Keep only digits, at most four of them
                    year.value =
                        s.filter {
                            // Char.isDigit accepts any Unicode decimal digit, not only ASCII 0 to
                            // 9.
                            it.isDigit()
                        }.take(n = 4)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = Txt.body,
                label = {},
                singleLine = true,
                colors =
                    fieldColors()
            )
        }
    }
}
