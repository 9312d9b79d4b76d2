/*
 * Clears both messages, then calls the settings API with the two entered passwords. On success it
 * sets a confirmation note and empties both fields. Any failure other than cancellation leaves the
 * fields intact and shows the exception message as the error.
 */
package app.renvatia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.renvatia.core.design.R
import app.renvatia.net.SettingsApi
import java.util.concurrent.CancellationException

/** Submits a password change and reports the outcome through the note and error states. */
internal class SecurityCardPasswordSubmit(
    private val error: MutableState<String?>,
    private val note: MutableState<String?>,
    private val context: Context,
    private val current: MutableState<String>,
    private val next: MutableState<String>,
) {
    suspend fun submit() {
        error.value = null
        note.value = null
        val currentPwd = current.value
        val nextPwd = next.value
        val r = try {
            Result.success(SettingsApi.changePassword(context, currentPwd, nextPwd))
        } catch (e: CancellationException) {
            // Cancellation must propagate instead of being reported as an error
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (r.isSuccess) {
            val n = r.getOrThrow()
            // With n = 3 the note is the localized text followed by "3 · ". With n of zero or
            // less, only the text is shown.
            note.value = context.getString(R.string.settings_passwordChanged) +
                (if (n > 0) "$n · " else "")
            current.value = ""
            next.value = ""
        }
        // A failure whose message is null leaves error null.
        r.exceptionOrNull()?.let { error.value = it.message }
    }
}
