/*
 * What a finished upload's follow-up tag (`then`) asks for: the uploaded file joins the item it was
 * picked for. "asset-image:<asset>", "accessory-image:<asset>|<accessory>", "asset-doc:<asset>|<kind>"
 * and "contact-photo:<contact>"; other tags are left to their own areas.
 */
package app.renvatia.work

import android.content.Context
import app.renvatia.net.ThingsApi

/** Links the file [fileId] to the item the tag [then] names. */
internal suspend fun linkUpload(ctx: Context, then: String?, fileId: String) {
    val kind = then?.substringBefore(':', "") ?: return
    val ref = then.substringAfter(':').split('|')
    when (kind) {
        "asset-image" -> ThingsApi.addAssetImage(ctx, ref[0], fileId)
        "accessory-image" -> ThingsApi.addAssetImage(ctx, ref[0], fileId, ref.getOrNull(1))
        "asset-doc" -> ThingsApi.addDocument(ctx, ref[0], fileId, ref.getOrNull(1) ?: "other")
        "contact-photo" -> ThingsApi.setContactPhoto(ctx, ref[0], fileId)
    }
}
