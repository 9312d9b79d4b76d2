/*
 * Activity recognition for LocationService: registers for enter-transitions of the activities the
 * service tells apart, and turns each result into the app-internal
 * "app.renvatia.ACTIVITY_TRANSITION" broadcast with the activity's name in "activity_type".
 */
package app.renvatia.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

private val NAMES = mapOf(
    DetectedActivity.STILL to "still",
    DetectedActivity.WALKING to "walking",
    DetectedActivity.RUNNING to "running",
    DetectedActivity.ON_BICYCLE to "on_bicycle",
    DetectedActivity.IN_VEHICLE to "in_vehicle",
)

/** Starts transition updates and returns the PendingIntent to unregister them with. */
@SuppressLint("MissingPermission")
fun registerActivityTransitions(ctx: Context): PendingIntent {
    val pi = PendingIntent.getBroadcast(
        ctx, 0, Intent(ctx, ActivityTransitionReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )
    val transitions = NAMES.keys.map {
        ActivityTransition.Builder()
            .setActivityType(it)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build()
    }
    ActivityRecognition.getClient(ctx)
        .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pi)
    return pi
}

@SuppressLint("MissingPermission")
fun unregisterActivityTransitions(ctx: Context, pi: PendingIntent) {
    ActivityRecognition.getClient(ctx).removeActivityTransitionUpdates(pi)
}

/** Receives the transition results (declared in the manifest) and passes the latest one on. */
class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        val name = NAMES[result.transitionEvents.lastOrNull()?.activityType] ?: return
        context.sendBroadcast(
            Intent("app.renvatia.ACTIVITY_TRANSITION")
                .setPackage(context.packageName)
                .putExtra("activity_type", name),
        )
    }
}
