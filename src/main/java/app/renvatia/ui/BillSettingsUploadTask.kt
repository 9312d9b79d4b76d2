/*
 * Hands one picked photo to the background upload queue, tagged "friend-photo:" plus the friend's
 * id, then shows a short confirmation toast.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.work.Uploads

// Queues the friend's photo for background upload, then confirms with a toast.
internal suspend fun enqueueFriendPhoto(
    ctx: Context,
    uri: Uri,
    friend: ThingsApi.Friend,
) {
    Uploads.enqueue(ctx, listOf(uri), "bills", "friend-photo:${friend.id}")
    // The count shown is "1" because exactly one URI is queued.
    Toast.makeText(ctx, ctx.getString(R.string.mobile_shareInQueued, "1"), Toast.LENGTH_SHORT).show()
}
