/*
 * Lays out the content of the now-playing dialog as one card, capped in width and filling the
 * available height. The scene is drawn as a backdrop. A header row holding the title and a close
 * button sits over it, and the music player takes the height left below. onDismiss is only wired
 * to the close button. The BoxWithConstraintsScope receiver limits where this can be called, but
 * the body never reads the constraints.
 */
package app.renvatia.tablet.ui.workspaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.HeaderIconBtn
import app.renvatia.ui.Ink
import app.renvatia.ui.Txt
import app.renvatia.ui.kit.chunky

/**
 * 当前播放对话框内容：surface 色卡 + 场景做底 + 标题/关闭 + 播放器。
 */
@Composable
internal fun BoxWithConstraintsScope.TabletNowPlayingDialogContent(onDismiss: () -> Unit) {
    // widthIn(max = 1100.dp) comes before fillMaxWidth, so the card fills the parent only up to
    // the cap. For example, a 1400dp parent gives a 1100dp card, while an 800dp parent gives an
    // 800dp card.
    Box(
        modifier = Modifier
            .widthIn(max = 1100.dp)
            .fillMaxWidth()
            .fillMaxHeight()
            .chunky(radius = 24.dp)
            .background(C.surface, RectangleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws its children in order, so the scene, composed first, lies under the header and
        // player column.
        TabletNowPlayingScene()
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title's weight(1f) takes the free width and pushes the close button to the
                // row's end.
                Text(
                    text = stringResource(R.string.mobile_tabletNowPlaying),
                    style = Txt.h3,
                    color = C.ink,
                    modifier = Modifier.weight(1f),
                )
                HeaderIconBtn(
                    icon = Ink.close,
                    contentDescription = stringResource(R.string.common_close),
                    onClick = onDismiss,
                )
            }
            // After the header row is measured, weight(1f, fill = true) hands the player every
            // remaining pixel of the card's height.
            Box(modifier = Modifier.weight(1f, fill = true).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                TabletMusicPlayer()
            }
        }
    }
}
