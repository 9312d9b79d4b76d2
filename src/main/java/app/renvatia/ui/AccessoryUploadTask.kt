/*
 * Collects finished-upload events for one accessory image of an asset and calls onChanged after
 * each, suspending until the flow ends or the caller is cancelled.
 */
package app.renvatia.ui

import android.content.Context

import app.renvatia.net.ThingsApi
import app.renvatia.work.Uploads

import kotlinx.coroutines.flow.drop

suspend fun accessoryUploadTask(
    context: Context,
    asset: ThingsApi.Asset,
    accessory: ThingsApi.Accessory,
    onChanged: () -> Unit,
) {
    // The first emission is skipped; every later finished upload refreshes the sheet.
    Uploads.finished(context, "accessory-image:${asset.id}|${accessory.id}")
        .drop(1)
        .collect {
            // Runs once per emission after the first.
            onChanged()
        }
}
