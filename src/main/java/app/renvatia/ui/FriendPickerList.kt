/*
 * Shows pickable friends in a vertically scrolling column. It reads the friend list and an error
 * message from MutableState holders that the caller fills, so it redraws whenever either one
 * changes. Friends whose handle is in exclude are left out, and tapping a row passes that friend's
 * handle to onPick.
 */
package app.renvatia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import app.renvatia.core.design.R
import app.renvatia.net.ChatApi

private class FriendPickerList(
    val friendsState: MutableState<List<ChatApi.Person>?>,
    val exclude: Set<String>,
    val errorState: MutableState<String?>,
    val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val raw = friendsState.value
            // The safe call keeps a null list as null, so the loading text still shows. A loaded
            // list whose friends are all excluded becomes empty and shows the no-friends text
            // instead.
            val list = raw?.filter { it.handle !in exclude }
            val err = errorState.value
            // The order of branches sets priority: an error wins even over a loaded list, then
            // null means loading, then empty.
            when {
                err != null -> Text(err, color = C.redText, style = Txt.sm)
                list == null -> Text(stringResource(R.string.common_loading), color = C.muted, style = Txt.sm)
                list.isEmpty() -> Text(stringResource(R.string.adult_noFriends), color = C.muted, style = Txt.sm)
                else -> {
                    // Each row reads as the name, a middle dot, then @handle. For example, name
                    // Kim and handle kim gives "Kim · @kim".
                    list.forEach { f ->
                        Text(
                            f.name + " \u00b7 @" + f.handle,
                            modifier = Modifier.fillMaxWidth().clickable { onPick(f.handle) }
                                .padding(S.sm).testTag("pass-friend-${f.handle}"),
                            color = C.ink,
                            style = Txt.body,
                        )
                    }
                }
            }
        }
    }
}
