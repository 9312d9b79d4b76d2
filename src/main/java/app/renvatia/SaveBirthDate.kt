/*
 * Saves the birth date asked for on first use to the account settings and records the outcome in
 * the birth step's state holders.
 */
package app.renvatia

import android.content.Context
import androidx.compose.runtime.MutableState
import app.renvatia.core.design.R
import app.renvatia.net.SettingsApi
import kotlinx.coroutines.CancellationException

/** PATCHes [iso] (yyyy-MM-dd) as the account's birth date; [onSaved] runs once it is stored. */
internal suspend fun saveBirthDate(
    ctx: Context,
    iso: String,
    onSaved: () -> Unit,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        SettingsApi.update(ctx, birthDate = iso)
        onSaved()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        msg.value = e.message ?: ctx.getString(R.string.common_somethingWentWrong)
    } finally {
        busy.value = false
    }
}
