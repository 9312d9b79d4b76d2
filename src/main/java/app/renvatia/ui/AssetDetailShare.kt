/*
 * Hands shared content for an asset to the background upload queue, then confirms with a toast
 * showing how many items were queued. Images and documents differ only in the tag passed to the
 * queue.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.work.Uploads

/** Queues the given images for upload to the asset and shows a short "queued" toast. */
internal suspend fun shareAssetUris(context: Context, uris: List<Uri>, asset: ThingsApi.Asset) {
    Uploads.enqueue(context, uris, "assets", "asset-image:${asset.id}")
    Toast.makeText(context, context.getString(R.string.mobile_shareInQueued, uris.size.toString()), Toast.LENGTH_SHORT).show()
}

/** Document counterpart to shareAssetUris: the upload tag also carries the document kind. */
internal suspend fun shareAssetDocs(context: Context, uris: List<Uri>, asset: ThingsApi.Asset, kind: String) {
    // The tag has the form "asset-doc:<asset id>|<kind>", so asset id 7 with kind "receipt" gives
    // "asset-doc:7|receipt".
    Uploads.enqueue(context, uris, "assets", "asset-doc:${asset.id}|$kind")
    Toast.makeText(context, context.getString(R.string.mobile_shareInQueued, uris.size.toString()), Toast.LENGTH_SHORT).show()
}
