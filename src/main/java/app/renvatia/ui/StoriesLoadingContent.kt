/*
 * Fills the screen with a centred column for shared media mode. It shows a loading indicator while
 * sharedLoading is true, otherwise the error text. Its button clears this state and the pending
 * shared-media request.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import app.renvatia.ui.kit.GameLoading

/** 共享模式：正在加载共享来的媒体，或显示加载错误。 */
private class StoriesLoadingContent(
    private val sharedLoading: MutableState<Boolean>,
    private val sharedError: MutableState<String?>,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxSize().background(C.bg, RectangleShape).padding(S.md),
            Arrangement.Center, Alignment.CenterHorizontally) {
            // If loading is false and there is no error, an empty string is shown rather than
            // skipping the Text.
            if (sharedLoading.value) GameLoading() else Text(sharedError.value ?: "", color = C.ink, style = Txt.body)
            // The button is shown in both branches, so it also dismisses a load still in progress.
            TextButton(onClick = { sharedLoading.value = false; sharedError.value = null; TabRequests.sharedMedia.value = null }) { Text("好的", color = C.primary) }
        }
    }
}

/** The shared-media lookup's status over the Stories screen: loading, or the error. */
@Composable
fun SharedMediaStatus(sharedLoading: MutableState<Boolean>, sharedError: MutableState<String?>) =
    StoriesLoadingContent(sharedLoading, sharedError)()
