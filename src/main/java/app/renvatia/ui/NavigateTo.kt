/*
 * Hands a place to the device's maps app for directions.
 */
package app.renvatia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

object NavigateTo {
    /** Opens the maps app on [lat],[lng] labelled [name]; nothing happens when no app takes it. */
    fun open(ctx: Context, lat: Double, lng: Double, name: String) {
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})")
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
