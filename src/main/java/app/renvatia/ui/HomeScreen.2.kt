/*
 * Draws a chapter as a 16:9 tile that shows either its own cover image, cropped to fill, or one of
 * three placeholder images with the chapter age centred on top. A translucent strip along the
 * bottom carries the title and, for any status other than "published", a lock icon. The tile
 * responds to clicks only when a callback is passed.
 */
package app.renvatia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.renvatia.net.HomeApi
import coil.compose.AsyncImage

// Chapter cover: the cover image or a numbered placeholder, then the chapter title
// row and the lock icon for unpublished chapters.
@Composable
fun ChapterCover(ch: HomeApi.Chapter, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // The height comes from the width the caller's modifier gives, at 16:9. Without onClick, no
    // clickable modifier is added, so the tile has no click handling at all.
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .background(C.navySoft, RectangleShape)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        val url = ch.coverUrl
        if (url != null) {
            AsyncImage(model = ch.coverUrl, contentDescription = null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            val suffix = listOf("a", "b", "c")
            // The placeholder variant is age mod 3, with a null age counted as 0. For example, age
            // 7 gives 7 % 3 = 1, so the second suffix "b" is used.
            AsyncImage(
                model = "https://covers.example/graphics/life-cover-blank-${suffix[(ch.age ?: 0) % 3]}.webp",
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // This text is declared after the placeholder so it draws over it, and a null age
            // shows "0".
            Text((ch.age ?: 0).toString(), style = Txt.figure, fontWeight = FontWeight.Black, color = C.ink.copy(alpha = 0.85f), modifier = Modifier.align(Alignment.Center))
        }
        // The strip is declared last so it overlays the image and the centred number.
        Box(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(C.navy.copy(alpha = 0.55f), RectangleShape).padding(horizontal = S.sm, vertical = S.xs),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the title only the width left over, so a long title is cut to
                // one ellipsized line and the lock icon keeps its room.
                Text(ch.title, style = Txt.xs, color = C.onBlue, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, modifier = Modifier.weight(1f))
                // Any status string not exactly "published", including unknown values, shows the
                // lock.
                if (ch.status != "published") MonoIcon(Mono.lock, Modifier.padding(start = 3.dp), 11.dp, C.onBlue)
            }
        }
    }
}
