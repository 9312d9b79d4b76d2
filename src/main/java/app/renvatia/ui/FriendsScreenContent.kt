/*
 * Lays out a full-screen vertical split, with the caller's map slot above its details slot, each
 * inside a box aligned to the top start.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun FriendsScreenContent(
    map: @Composable () -> Unit,
    details: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weights 0.7 and 0.3 share the column's height in proportion, so an 800 dp tall column
        // gives the map 560 dp and the details 240 dp.
        Box(
            modifier = Modifier.weight(0.7f),
            contentAlignment = Alignment.TopStart,
        ) {
            map()
        }
        Box(
            modifier = Modifier.weight(0.3f),
            contentAlignment = Alignment.TopStart,
        ) {
            details()
        }
    }
}
