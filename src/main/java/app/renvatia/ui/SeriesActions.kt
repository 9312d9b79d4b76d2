/*
 * What the series menu acts through: its rows and rules, a picker of one friend to share with, and
 * the series' edit, share and delete calls (MusicApi), with "share out" handing the series' public
 * address to the system's share sheet.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.renvatia.net.ChatApi
import app.renvatia.net.MusicApi

/** One row of a menu card: its label [label] (a string id), tagged [tag] when given. */
@Composable
internal fun MenuAction(label: Int, tag: String? = null, onClick: () -> Unit) {
    Text(
        stringResource(label),
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = S.sm)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        color = C.ink, style = Txt.body,
    )
}

/** The rule between two menu rows. */
@Composable
internal fun MenuDivider() = HorizontalDivider(color = C.border)

/** Picks one friend (my chat contacts, less the handles in [exclude]): [onPicked] gets the handle. */
@Composable
internal fun FriendPicker(exclude: Set<String>, onDismiss: () -> Unit, titleRes: Int, onPicked: (String) -> Unit) {
    val ctx = LocalContext.current
    val friends = remember { mutableStateOf(listOf<ChatApi.Person>()) }
    val picked = remember { mutableStateOf(listOf<ChatApi.Person>()) }
    LaunchedEffect(Unit) {
        friends.value = runCatching { ChatApi.recipients(ctx) }.getOrDefault(emptyList()).filter { it.handle !in exclude }
    }
    LaunchedEffect(picked.value) { picked.value.lastOrNull()?.let { onPicked(it.handle) } }
    ModalBottomSheet(onDismiss, containerColor = C.bg) {
        Column(Modifier.padding(start = S.md, end = S.md, bottom = S.xl), verticalArrangement = Arrangement.spacedBy(S.xs)) {
            Text(stringResource(titleRes), color = C.ink, style = Txt.h3)
            friends.value.forEach { PeoplePickerItem(it, picked) }
        }
    }
}

/** Saves [show]'s title, year and catalog. */
internal suspend fun renameSeries(ctx: Context, show: MusicApi.Series, title: String, catalogType: String, year: Int?) =
    MusicApi.updateSeries(ctx, show.id, title = title, year = year, catalogType = catalogType)

/** Offers [show] to the friend [handle]. */
internal suspend fun shareSeries(ctx: Context, show: MusicApi.Series, handle: String) =
    MusicApi.shareSeriesTo(ctx, show.id, handle)

/** Deletes [show]. */
internal suspend fun deleteSeries(ctx: Context, show: MusicApi.Series) = MusicApi.deleteSeries(ctx, show.id)

/** Hands [url] to the system's share sheet. */
internal fun shareBundle(ctx: Context, url: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
