/*
 * Draws the stories header's action row: a camera button, a "more" button with a dropdown, and a
 * primary add button. The class is itself a RowScope content lambda, and its buttons only flip the
 * MutableState flags they were given, which the owning screen reads to open its views.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R

// Camera + overflow menu (text / map / sets / manage files) + add (=gallery).
class StoriesHeaderActions(
    private val ctx: Context,
    private val shotUri: MutableState<Uri?>,
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val galleryOpen: MutableState<Boolean>,
    private val textOpen: MutableState<Boolean>,
    private val onManageFiles: () -> Unit,
    private val mapOpen: MutableState<Boolean>,
    private val setsOpen: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The shot URI state and launcher are handed to shoot, so the camera result comes back
        // through takePhoto.
        HeaderIconBtn(Ink.camera, { shoot(ctx, shotUri, takePhoto) }, contentDescription = stringResource(R.string.mobile_dtCamera))
        // 「更多」按钮及其下拉菜单。
        Box(contentAlignment = Alignment.TopStart) {
            // The open flag is remembered inside the Box, so it belongs to this menu alone and
            // resets when the header leaves composition.
            val moreOpen = remember { mutableStateOf(false) }
            HeaderIconBtn(Ink.more, { moreOpen.value = true }, contentDescription = stringResource(R.string.mobile_moreTitle))
            // StoriesMenuContent receives moreOpen along with the view flags, so its items can
            // close the menu.
            DropdownMenu(
                expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false },
                containerColor = C.surface,
                content = StoriesMenuContent(textOpen, onManageFiles, mapOpen, moreOpen, setsOpen),
            )
        }
        // Add only sets galleryOpen.
        HeaderIconBtn(Ink.add, onClick = { galleryOpen.value = true }, variant = BtnVariant.Primary,
            contentDescription = stringResource(R.string.common_add))
    }
}
