/*
 * Hands a place to the phone's maps app for turn-by-turn directions, or failing that to any app
 * that opens a geo: link.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

object NavigateTo {
    /** Directions to [lat], [lng], labelled [name]; nothing happens when no app takes them. */
    fun open(ctx: Context, lat: Double, lng: Double, name: String?) {
        val at = String.format(Locale.US, "%.6f,%.6f", lat, lng)
        val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$at")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$at?q=$at(" + Uri.encode(name.orEmpty()) + ")"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { ctx.startActivity(nav) }.recoverCatching { ctx.startActivity(geo) }
    }
}
