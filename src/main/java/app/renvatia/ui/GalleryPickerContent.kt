/*
 * Renders a gallery picker body that shows either a permission prompt or a media grid, depending
 * on a shared granted flag. The class keeps MutableState handles supplied by its caller and reads
 * them through property delegates, so recomposition follows changes made elsewhere. Only the
 * selection is written back from here. The grant button and the partial-access link both launch
 * the same permission request through the supplied launcher, and the caller handles its result.
 * The grid gets the current selection with a setter, plus the known items and the onPicked
 * callback.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.media.MediaOriginal
import app.renvatia.ui.kit.Banner
import app.renvatia.ui.kit.BannerTone
import app.renvatia.ui.kit.PrimaryButton
import app.renvatia.ui.kit.SecondaryButton

internal class GalleryPickerContent(
    private val grantedState: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val askedState: MutableState<Boolean>,
    private val videosOnly: Boolean?,
    private val selectedState: MutableState<Set<Long>>,
    private val known: MutableMap<Long, MediaOriginal.Item>,
    private val onPicked: (List<Uri>) -> Unit,
    private val grantsState: MutableState<Int>,
) {
    /**
     * Each delegated read goes through state.value, so reading these inside Content subscribes the
     * composition to their changes.
     */
    private val granted by grantedState
    private val asked by askedState
    /**
     * This is the only writable delegate, and assigning to it replaces the whole set held in
     * selectedState.
     */
    private var selected by selectedState
    private val grants by grantsState

    @Composable
    fun ColumnScope.Content() {
        // The picker's height is capped at 92% of the space the enclosing column allows.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.92f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (!granted) {
                Column(Modifier.padding(S.md), verticalArrangement = Arrangement.spacedBy(S.md), horizontalAlignment = Alignment.Start) {
                    Text(stringResource(R.string.mobile_filesGallery), style = Txt.h3, color = C.ink)
                    Banner(stringResource(R.string.mobile_filesPermission), BannerTone.Warn)
                    Row(horizontalArrangement = Arrangement.spacedBy(S.sm), verticalAlignment = Alignment.Top) {
                        PrimaryButton(stringResource(R.string.mobile_filesGrant), { launcher.launch(MediaOriginal.permissions()) })
                        // The settings shortcut appears only once asked is true. It opens the
                        // system app-details screen through a package: URI built from the
                        // context's package name.
                        if (asked) SecondaryButton(stringResource(R.string.mobile_filesOpenSettings), {
                            context.startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${context.packageName}"),
                                ),
                            )
                        })
                    }
                }
            } else {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // When MediaOriginal.isPartial reports partial access, a pressable link
                    // launches the same permission request again while the grid stays visible.
                    if (MediaOriginal.isPartial(context)) Text(
                        "+ " + stringResource(R.string.mobile_filesGrant),
                        color = C.blueText,
                        style = Txt.sm,
                        modifier = Modifier.pressable { launcher.launch(MediaOriginal.permissions()) }
                            .padding(horizontal = S.md, vertical = S.sm),
                    )
                    // the grid is recreated whenever the grant count changes
                    key(grants) {
                        // The selection goes in by value, with a lambda that assigns back through
                        // the delegate, so the caller sees every change in selectedState.
                        GalleryGrid(videosOnly, selected, { selected = if (it in selected) selected - it else selected + it }, known, onPicked)
                    }
                }
            }
        }
    }
}
