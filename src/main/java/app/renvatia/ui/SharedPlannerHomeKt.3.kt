/*
 * Holds inline read and write helpers for Compose snapshot state, and a composable sheet for
 * editing a planner trip. PlannerTripForm keeps a working copy of the trip and lets the user pick
 * a photo. It reads the photo's bytes and uploads them through SharedPlannerApi, then passes the
 * returned asset id with the working copy to PlannerTripFormReadImages and stores the result as
 * the new copy. The content and action slots of SharedCalendarForm share that copy and the upload
 * flags.
 */
package app.renvatia.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.renvatia.core.design.R
import app.renvatia.net.SharedPlannerApi
import kotlinx.coroutines.launch

// Accessors for the trip detail's snapshot state.
@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailLong(state: State<Long>) = state.value

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailString(state: MutableState<String>) = state.value

/**
 * Setting value is a snapshot write, so composables that read this state recompose.
 */
private inline fun writeTripDetailString(state: MutableState<String>, value: String) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailMap(state: MutableState<Map<String, String>>) = state.value

private inline fun writeTripDetailMap(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailFloatMap(state: MutableState<Map<String, Float>>) = state.value

private inline fun writeTripDetailFloatMap(state: MutableState<Map<String, Float>>, value: Map<String, Float>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailTriples(state: MutableState<List<Triple<String, String?, TripNote>>>) = state.value

private inline fun writeTripDetailTriples(state: MutableState<List<Triple<String, String?, TripNote>>>, value: List<Triple<String, String?, TripNote>>) {
    state.value = value
}

@Suppress("NOTHING_TO_INLINE")
private inline fun readTripDetailFlag(state: MutableState<Boolean>) = state.value

private inline fun writeTripDetailFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Sheet for editing a planner trip. */
@Composable
fun PlannerTripForm(
    trip: SharedPlannerApi.Trip,
    isNew: Boolean,
    busy: Boolean,
    onDismiss: () -> Unit,
    save: (SharedPlannerApi.Trip) -> Unit,
    delete: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    val uploadError = remember { mutableStateOf(false) }
    // Keyed on trip.id, so the working copy is replaced only when a different trip id arrives; a
    // changed trip with the same id keeps the user's edits.
    val pendingTrip = remember(trip.id) { mutableStateOf(trip) }
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // Ignore a pick while an upload is still running.
        if (uri == null || uploading.value) return@rememberLauncherForActivityResult
        // Set before launching, so a second pick that arrives before the coroutine runs is already
        // rejected.
        uploading.value = true
        scope.launch {
            // Each new attempt clears the error left by a previous failure.
            uploadError.value = false
            try {
                // A null stream becomes an exception here and takes the same failure path as a
                // read error.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("unreadable picked asset")
                // Falls back to "photo.jpg" when the uri has no last path segment.
                val (mime, filename) = detectEventPhotoUpload(uri.lastPathSegment ?: "photo.jpg", bytes)
                val assetId = SharedPlannerApi.ensureEventPhotoBytes(filename, bytes, mime)
                // Reads pendingTrip after the upload finishes, so edits made while uploading are
                // kept.
                pendingTrip.value = PlannerTripFormReadImages(pendingTrip.value, listOf(assetId), suppressProductScreenshotItems =  false, clearCoverImage =  false)
            } catch (e: Throwable) {
                // The working copy stays unchanged on failure.
                uploadError.value = true
            } finally {
                // Runs after success or failure, so new picks are accepted again.
                uploading.value = false
            }
        }
    }
    SharedCalendarForm(
        title = stringResource(R.string.mobile_phTrips),
        onDismiss = onDismiss,
        content = {
            PlannerTripFormContent1(isNew, save, pendingTrip, busy, uploading)
        },
        actions = {
            PlannerTripFormContent2(pendingTrip, isNew, trip, delete, busy, pickerLauncher, context, uploading, uploadError)
        },
    )
}
