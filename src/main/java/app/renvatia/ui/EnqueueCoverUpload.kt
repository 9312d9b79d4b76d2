/*
 * Sends one picked image to the upload queue, then confirms with a toast.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import app.renvatia.core.design.R
import app.renvatia.net.LifeApi
import app.renvatia.work.Uploads

/** Queues the picked image as the post's cover upload and shows a short confirmation. */
internal suspend fun enqueueCoverUpload(context: Context, uri: Uri, post: LifeApi.Post) {
  // The last argument embeds the post id, so it differs for each post.
  Uploads.enqueue(context, listOf(uri), "life", "life-cover:${post.id}")
  Toast.makeText(context, context.getString(R.string.mobile_mdCoverQueued), Toast.LENGTH_SHORT).show()
}
