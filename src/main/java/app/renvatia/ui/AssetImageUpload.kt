/*
 * Queues picked images for background upload against an asset, then tells the user how many were
 * queued.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import app.renvatia.core.design.R
import app.renvatia.net.ThingsApi
import app.renvatia.work.Uploads

suspend fun Context.uploadAssetImages(asset: ThingsApi.Asset, uris: List<Uri>, xid: String) {
    // The tag joins the asset id and xid with a pipe.
    Uploads.enqueue(this, uris, "assets", "accessory-image:${asset.id}|$xid")
    Toast.makeText(this, getString(R.string.mobile_shareInQueued, uris.size.toString()), Toast.LENGTH_SHORT).show()
}
