/*
 * Draws a small icon, alone or before a short text, for compact labels. MonoText puts a MonoIcon
 * and a Text in a row, 3 dp apart and centred vertically. Text that runs past maxLines is cut off
 * with an ellipsis. Mono names the glyphs of the app's kinds of things (stories, clips, expenses...).
 */
package app.renvatia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun MonoIcon(icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 14.dp, tint: Color = C.muted) {
    // A null content description marks the icon as decoration with no spoken label. The size is
    // applied after any modifier the caller passes.
    Icon(icon, null, modifier.size(size), tint = tint)
}

@Composable
fun MonoText(icon: ImageVector, text: String, modifier: Modifier = Modifier, style: TextStyle = Txt.xs,
             color: Color = C.ink, fontWeight: FontWeight? = null, iconSize: Dp = 13.dp, maxLines: Int = 1) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only iconSize is passed here, so the icon always keeps MonoIcon's default tint, whatever
        // color the text is given.
        MonoIcon(icon, size = iconSize)
        // A null fontWeight leaves the font weight that the style sets.
        Text(text, style = style, color = color, fontWeight = fontWeight,
             maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}

/** Glyphs for the app's kinds of things; [of] picks one by a kind or share-target name. */
object Mono {
    val story: ImageVector get() = Icons.Rounded.PhotoLibrary
    val clip: ImageVector get() = Icons.Rounded.Movie
    val music: ImageVector get() = Icons.Rounded.MusicNote
    val place: ImageVector get() = Icons.Rounded.Place
    val expense: ImageVector get() = Icons.AutoMirrored.Rounded.ReceiptLong
    val files: ImageVector get() = Icons.Rounded.Folder
    val record: ImageVector get() = Icons.Rounded.EmojiEvents
    val cycle: ImageVector get() = Icons.Rounded.WaterDrop
    val car: ImageVector get() = Icons.Rounded.DirectionsCar
    val moto: ImageVector get() = Icons.Rounded.TwoWheeler
    val lock: ImageVector get() = Icons.Rounded.Lock
    val soon: ImageVector get() = Icons.Rounded.Event

    fun of(kind: String?): ImageVector = when (kind) {
        "story", "photo", "image", "photos" -> story
        "short", "clip", "video", "movie", "series", "anime", "vlog" -> clip
        "song", "music", "playlist", "audio" -> music
        "gps", "place", "track", "trip", "plan" -> place
        "expense", "debt", "bill" -> expense
        "file", "files", "folder" -> files
        "gym", "workout" -> record
        "cycle" -> cycle
        "life" -> Icons.Rounded.AutoStories
        "daynote", "note" -> Icons.Rounded.EditNote
        "checklist" -> Icons.Rounded.Checklist
        else -> Icons.Rounded.Circle
    }
}
