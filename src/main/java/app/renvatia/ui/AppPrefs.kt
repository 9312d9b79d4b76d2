/*
 * App-wide settings of this device (not of the account), kept in the "app_prefs" preferences
 * that ApiClient also reads the chosen language from.
 */
package app.renvatia.ui

import android.content.Context

object AppPrefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Takes the account's language [tag] as the app language unless one was picked here. */
    fun seedLocaleFromAccount(ctx: Context, tag: String) {
        val p = prefs(ctx)
        if (tag.isBlank() || !p.getString("locale", null).isNullOrBlank()) return
        p.edit().putString("locale", tag).apply()
    }

    /** The stored relock delay; [LockAfter.Leave] until one is chosen. */
    fun lockAfter(ctx: Context): LockAfter =
        LockAfter.entries.firstOrNull { it.name == prefs(ctx).getString("lock_after", null) } ?: LockAfter.Leave

    fun setLockAfter(ctx: Context, value: LockAfter) {
        prefs(ctx).edit().putString("lock_after", value.name).apply()
        AppLock.lockAfter = value
    }
}
