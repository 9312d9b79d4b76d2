/*
 * Renders three icon buttons for one share, each handing the share's url or the share itself to a
 * top-level helper. Copying and sending run directly on click. Ending runs in a coroutine from the
 * caller's scope, and receives the shared reload and error flags so it can report back to whatever
 * owns that state.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.renvatia.net.GpsWebApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Copy, send and end buttons shown at the end of one live share row. */
internal class LiveShareRowActions(
    private val context: Context,
    private val share: GpsWebApi.Share,
    private val scope: CoroutineScope,
    private val reload: androidx.compose.runtime.MutableState<Int>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.Top) {
            IconButton(
                onClick = { copyLink(context, share.url) },
                ) { Icon(Icons.Default.Share, contentDescription = null) }
            IconButton(
                onClick = { sendLink(context, share.url) },
                ) { Icon(Icons.Default.Send, contentDescription = null) }
            // This call is launched in scope instead of being made inside the click handler, so
            // the work runs as a coroutine tied to the caller's scope.
            IconButton(
                onClick = { scope.launch { endShare(context, share, reload, error) } },
                ) { Icon(Icons.Default.Close, contentDescription = null) }
        }
    }
}
