/*
 * Renders a settings profile header: a circular avatar, the account's name and handle, and actions
 * to choose, replace or remove the picture. Both the avatar circle and the choose/replace label
 * start the injected launcher with an image filter, so the chosen Uri goes to the launcher's
 * registered callback. Removal calls removeAvatar in the supplied scope and hands it the shared
 * states for the account, editable profile fields, avatarKey and error. Every tap target is
 * disabled while busy is true.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.net.SettingsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Profile section content: avatar, display name, handle and the picture actions. */
internal class ProfileCardAvatarContent(
    private val pick: ManagedActivityResultLauncher<String, Uri?>,
    private val account: SettingsApi.Account?,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val avatarKey: MutableState<String>,
    private val scope: CoroutineScope,
    private val acc: MutableState<SettingsApi.Account?>,
    private val name: MutableState<String>,
    private val bio: MutableState<String>,
    private val gender: MutableState<String>,
    private val country: MutableState<String>,
    private val tz: MutableState<String>,
    private val timeFormat: MutableState<String>,
    private val vis: MutableState<String>,
    private val error: MutableState<String?>,
) {

    /**
     * Display text comes from the account snapshot passed at construction. busy and avatarKey are
     * read during composition, so changing either one recomposes this content.
     */
    @Composable
    operator fun invoke(
        section: ColumnScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = S.lg, vertical = S.lg),
            verticalArrangement = Arrangement.spacedBy(S.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape).background(C.blue)
                        .clickable(enabled = !busy.value) { pick.launch("image/*") },
                contentAlignment = Alignment.Center,
            ) {
                val url = RenvaTiaAuth.avatarUrl(context)
                if (url != null) {
                    // Appending avatarKey as a query value gives the thumbnail a new address
                    // whenever the key changes, so it is not reused from an earlier load of the
                    // same URL. For example, key 3 yields the avatar URL followed by ?v=3.
                    RemoteThumb("$url?v=${avatarKey.value}", Modifier.fillMaxSize())
                } else {
                    // The initial comes from the display name if it is non-null, else the handle,
                    // else "?". Its first character is uppercased, so "maria" shows "M". A
                    // non-null empty display name yields no letter, because take(1) of an empty
                    // string is empty.
                    Text(
                        (account?.displayName ?: account?.handle ?: "?").take(1)
                            .uppercase(),
                        style = Txt.h1, color = C.onBlue,
                    )
                }
            }
            // Unlike the initial above, a blank display name falls through to the handle. Without
            // an account, this line shows an empty string.
            Text(
                account?.displayName?.takeIf { it.isNotBlank() } ?: account?.handle ?: "",
                style = Txt.h3, fontWeight = FontWeight.SemiBold, color = C.ink,
            )
            Text("profile.example/${account?.handle ?: ""}", style = Txt.xs, color = C.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(S.lg), verticalAlignment = Alignment.Top) {
                // The label switches between replace and choose depending on whether the account
                // has an avatarFile. Both labels open the same image picker.
                Text(
                    if (account?.avatarFile != null) stringResource(R.string.settings_pictureReplace)
                    else stringResource(R.string.settings_pictureChoose),
                    style = Txt.sm, fontWeight = FontWeight.SemiBold, color = C.blueText,
                    modifier = Modifier
                            .clickable(enabled = !busy.value) { pick.launch("image/*") }
                            .padding(S.xs),
                )
                // The remove action is offered only when a stored avatar file exists.
                if (account?.avatarFile != null) {
                    Text(
                        stringResource(R.string.settings_pictureRemove),
                        style = Txt.sm, fontWeight = FontWeight.SemiBold, color = C.redText,
                        modifier = Modifier
                                .clickable(enabled = !busy.value) {
                                    // The removal runs as a coroutine in the caller's scope, so it
                                    // can continue after this click handler returns.
                                    scope.launch {
                                        removeAvatar(
                                            context, acc, name, bio, gender, country, tz, timeFormat,
                                            vis, avatarKey, error,
                                        )
                                    }
                                }
                                .padding(S.xs),
                    )
                }
            }
            // This centred note sits under the actions and does not depend on any account state.
            Text(
                stringResource(R.string.settings_pictureNote),
                style = Txt.xs, color = C.muted, textAlign = TextAlign.Center,
            )
        }
    }
}
