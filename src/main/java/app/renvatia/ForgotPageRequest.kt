/*
 * Posts the trimmed email to the public forgot-password endpoint and records the outcome in the
 * page's state holders.
 */
package app.renvatia

import android.content.Context

import androidx.compose.runtime.MutableState

import app.renvatia.core.design.R
import app.renvatia.net.RenvaTiaAuth

/** 提交找回密码请求，并据结果更新页面状态。 */
internal suspend fun forgotPageRequest(
    context: Context,
    email: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        RenvaTiaAuth.requestPasswordReset(context, email.value)
        sent.value = true
    } catch (e: Throwable) {
        // Any failure shows its message, or the localized fallback when the message is null.
        error.value = e.message ?: context.getString(R.string.forgot_failed)
    } finally {
        // Runs on both paths, so the page always leaves its busy state.
        busy.value = false
    }
}
