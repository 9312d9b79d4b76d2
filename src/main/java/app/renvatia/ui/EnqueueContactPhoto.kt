/*
 * Queues one image for background upload to "contacts", tagged with the contact's id, then shows a
 * short toast with a count of "1".
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.work.Uploads

suspend fun enqueueContactPhoto(ctx: Context, u: Uri, c: ThingsApi.Contact) {
    Uploads.enqueue(ctx, listOf(u), "contacts", "contact-photo:${c.id}")
    Toast.makeText(
        ctx,
        ctx.getString(R.string.mobile_shareInQueued, "1"),
        Toast.LENGTH_SHORT,
    ).show()
}
