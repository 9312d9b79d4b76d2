/*
 * Shows a detail pane for one vault file chosen by the caller, or a placeholder when none is
 * chosen. The class only reads its constructor values. The shared MutableState holders are passed
 * to vaultShow or written directly, so the caller's state decides what opens next.
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.renvatia.core.design.R
import app.renvatia.net.AdultApi
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

class AdultVaultContent(
    private val inspected: AdultApi.File?,
    private val shown: List<AdultApi.File>,
    private val video: MutableState<Boolean>,
    private val images: MutableState<Boolean>,
    private val menu: MutableState<AdultApi.File?>
) {
    @Composable
    fun Content() {
        Column(
                modifier = Modifier
                .fillMaxSize()
                .adultTouch()
                .verticalScroll(rememberScrollState())
                .padding(S.md),
                verticalArrangement = Arrangement.spacedBy(S.md)
            ) {
                // When inspected is null, only the placeholder text appears and no buttons are
                // drawn, so menu is never written from this pane.
                if (inspected != null) {
                    val f = inspected
                    // The preview appears only for files that are neither trashed nor hidden,
                    // while the title and size always show.
                    if (f.trashedAt == null && !f.hidden) PrivateThumb(f, Modifier.fillMaxWidth().height(200.dp))
                    Text(f.title, color = C.ink, style = Txt.h3)
                    Text(vaultSize(f.size), color = C.muted, style = Txt.sm)
                    // The sender line appears only when fromHandle is non-null.
                    val fromName = f.fromHandle; if (fromName != null) Text("@$fromName", color = C.muted, style = Txt.sm)
                    // The click passes the whole shown list along with f and all three state
                    // holders to vaultShow.
                    PrimaryButton(stringResource(R.string.adult_open), modifier = Modifier.fillMaxWidth(), onClick = { vaultShow(shown, menu, video, images, f) })
                    // Opens the action menu for the selected file
                    SecondaryButton(stringResource(R.string.mobile_navMore), modifier = Modifier.fillMaxWidth(), onClick = { menu.value = f })
                } else {
                    Text(stringResource(R.string.mobile_tabletNoSelection), color = C.muted, style = Txt.sm)
                }
            }
    }
}
