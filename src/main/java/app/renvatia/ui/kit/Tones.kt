/*
 * Small kit types: the tones of banners and game buttons, the mascot's poses (each with its game
 * drawable), a tab bar item, and the count badge drawn on tabs and tiles.
 */
package app.renvatia.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.renvatia.core.design.R
import app.renvatia.ui.C
import app.renvatia.ui.Radii
import app.renvatia.ui.Txt

enum class BannerTone { Info, Warn, Danger, Ok, Neutral }

enum class GameTone { Primary, Plain, Soft, Danger }

/** The mascot's poses; [res] is the game-theme drawable that themes swap for their own. */
enum class CatPose(val res: Int) {
    Hello(R.drawable.game_cat_hello),
    Search(R.drawable.game_cat_search),
    Cheer(R.drawable.game_cat_cheer),
    Sleep(R.drawable.game_cat_sleep),
    Oops(R.drawable.game_cat_oops),
    Map(R.drawable.game_cat_map),
    Wait(R.drawable.game_cat_wait),
    Safe(R.drawable.game_cat_wait),
    Loading(R.drawable.game_cat_loading),
}

/** One tab: [key] reported on selection, optional [icon], [badge] count and theme [art] drawable. */
data class TabItem(
    val key: String,
    val label: String,
    val icon: ImageVector? = null,
    val badge: Int = 0,
    val art: Int? = null,
)

/** A red count pill ("99+" above 99); draws nothing for zero or less. */
@Composable
fun CountBadge(count: Int, modifier: Modifier = Modifier) {
    if (count <= 0) return
    Box(
        modifier
            .border(1.5.dp, C.badgeRule, Radii.round)
            .clip(Radii.round)
            .background(C.badge)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (count > 99) "99+" else "$count", style = Txt.xs, fontWeight = FontWeight.Bold, color = C.onBadge)
    }
}
