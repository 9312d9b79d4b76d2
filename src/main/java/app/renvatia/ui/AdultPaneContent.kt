/*
 * Renders a vault pane whose state the caller owns: a failure message, a staging flag, a reload
 * counter and the open flag. Picking an item records or clears the failure through pickError, and
 * locking also sets open to false.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.Banner
import app.renvatia.work.AdultSelection

@Composable
internal fun AdultPaneContent(
    ctx: Context,
    pickError: MutableState<String?>,
    staging: MutableState<Boolean>,
    reload: MutableIntState,
    open: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxSize().adultTouch()) {
        // A null pickError shows no banner; a failed pick's message stays here until a later pick
        // succeeds.
        pickError.value?.let { Banner(it, BannerTone.Danger) }
        // The progress bar shows only while staging is true; this pane never changes that flag.
        if (staging.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C.blue)
        AdultVault(
            key = reload.intValue,
            // Locking closes the vault pane.
            onLock = {
                AdultApi.lock(ctx)
                open.value = false
            },
            onUpload = { id ->
                try {
                    AdultSelection.pick(ctx, id)
                    pickError.value = null
                } catch (e: Exception) {
                    pickError.value = e.message
                }
            },
        )
    }
}
