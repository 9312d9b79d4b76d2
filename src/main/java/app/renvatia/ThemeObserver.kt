/*
 * Keeps the app theme in step with the device: reads the stored theme for the activity, then
 * re-reads it whenever the activity's configuration changes (a night-mode switch picks the dark
 * or light palette), until the calling effect is cancelled.
 */
package app.renvatia

import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.core.util.Consumer
import app.renvatia.ui.AppPrefs
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun observeTheme(activity: ComponentActivity) {
    AppPrefs.reload(activity)
    suspendCancellableCoroutine<Unit> { cont ->
        val listener = Consumer<Configuration> { AppPrefs.reload(activity) }
        activity.addOnConfigurationChangedListener(listener)
        cont.invokeOnCancellation { activity.removeOnConfigurationChangedListener(listener) }
    }
}
