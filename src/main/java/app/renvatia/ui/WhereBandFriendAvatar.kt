/*
 * Draws one friend as a 28dp circular avatar. The circle is yellow when this friend's grantId
 * matches the selected friend held in the shared state, and blue otherwise. A remote thumbnail is
 * layered on top whenever an avatar URL exists.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.renvatia.net.GpsWebApi

@Composable
private fun WhereBandFriendAvatar(f: GpsWebApi.Friend, friend: MutableState<GpsWebApi.Friend?>) {
    // Highlight the avatar of the currently selected friend
    val sel = friend.value?.grantId == f.grantId
    // When avatarUrl is null, only the coloured circle is drawn, and the clip keeps any thumbnail
    // inside the circle.
    Box(
        Modifier.size(28.dp).clip(CircleShape)
            .background(if (sel) C.yellow else C.blue),
        contentAlignment = Alignment.TopStart
    ) { f.avatarUrl?.let { RemoteThumb(it, Modifier.fillMaxSize()) } }
}
