/*
 * The Today widget's taps: WidgetStoriesMusicOpen opens the app on a destination code ("home",
 * "calendar:day:<date>", "gps", "play", "chat"...), which MainActivity hands to openDestination;
 * WidgetSongAction plays the snapshot's recent songs from the tapped one; UnreadDot is the
 * tappable unread count.
 */
package app.renvatia.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.player.Music
import app.renvatia.ui.Txt
import org.json.JSONObject

/** Opens MainActivity on [code]; each code gets its own data address, so the taps stay apart. */
fun WidgetStoriesMusicOpen(ctx: Context, code: String): Action = actionStartActivity(
    Intent().setClassName(ctx, "${ctx.packageName}.MainActivity")
        .setData(Uri.parse("renvatia-widget:$code")).putExtra("destination", code)
)

/** Plays the owner's recent songs (the snapshot's "songs", newest first) from the tapped [index]. */
class WidgetSongAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val who = parameters[owner] ?: return
        // A song of an earlier account never plays for the one signed in now.
        if (RenvaTiaAuth.userId(context) != who) return
        val data = context.getSharedPreferences("widget_today", Context.MODE_PRIVATE).getString("snapshot", null)
            ?.let { JSONObject(it) }?.takeIf { it.optString("owner") == who } ?: return
        val songs = data.optJSONArray("songs") ?: return
        val items = (0 until songs.length()).map { songs.getJSONObject(it) }.map {
            Music.item(it.getString("id"), it.getString("url"), it.optString("title"),
                it.optString("artist").takeUnless { _ -> it.isNull("artist") },
                it.optString("album").takeUnless { _ -> it.isNull("album") },
                it.optString("cover").takeUnless { _ -> it.isNull("cover") })
        }
        Music.play(context, items, parameters[index] ?: 0)
    }

    companion object {
        val owner = ActionParameters.Key<String>("owner")
        val index = ActionParameters.Key<Int>("index")
    }
}

/** The unread count in an accent dot scaled by [k]; a tap runs [open]. */
@Composable
fun UnreadDot(ctx: Context, unread: Int, k: Float, open: Action) {
    Box(
        GlanceModifier.size((k * 18f).dp).cornerRadius((k * 9f).dp).background(WidgetTheme.color { it.accent }).clickable(open),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (unread > 99) "99+" else unread.toString(),
            style = TextStyle(color = WidgetTheme.color { it.panel }, fontSize = Txt.xs.fontSize.scaled(k), fontWeight = FontWeight.Bold),
            maxLines = 1)
    }
}
