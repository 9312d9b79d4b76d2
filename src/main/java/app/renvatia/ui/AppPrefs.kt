/*
 * App-wide look and language preferences, kept in the "app_prefs" SharedPreferences file (keys
 * app_theme, accent, locale) and mirrored in Compose state so that C, Txt and the screens follow a
 * change at once (ApiClient reads the chosen language from the same file). The relock delay of the
 * app lock is kept there too (key lock_after). AppContext holds the application Context.
 */
package app.renvatia.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The application Context, set once by the application at start. */
object AppContext {
    lateinit var value: Context

    internal val isSet: Boolean get() = ::value.isInitialized
}

object AppPrefs {
    /** Language codes the app offers, in picker order. */
    val LOCALES = listOf("en", "th", "zh", "ja", "ru", "de")

    private var loaded = false
    private var themeState by mutableStateOf(Themes.default)
    private var accentState by mutableStateOf<String?>(null)
    private var localeState by mutableStateOf("")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Reads the stored values once the application Context is known. */
    private fun ensure() {
        if (loaded || !AppContext.isSet) return
        loaded = true
        reload(AppContext.value)
    }

    /** Re-reads the stored theme (resolved for [ctx]'s night mode), accent and locale. */
    fun reload(ctx: Context) {
        loaded = true
        val p = prefs(ctx)
        themeState = p.getString("app_theme", null)?.let { Themes.forContext(it, ctx) }
            ?: Themes.forContext(Themes.default.id, ctx) ?: Themes.default
        accentState = p.getString("accent", null)
        localeState = p.getString("locale", null).orEmpty()
    }

    val theme: AppTheme get() { ensure(); return themeState }
    val accentKey: String? get() { ensure(); return accentState }
    /** The chosen language code, or "" while the user has not chosen one. */
    val locale: String get() { ensure(); return localeState }

    @JvmName("currentLocale")
    fun getLocale(): String = locale

    /** Stores [t] and switches the launcher icon to match it; the icon switch may throw. */
    fun setTheme(ctx: Context, t: AppTheme) {
        prefs(ctx).edit().putString("app_theme", t.id).apply()
        loaded = true
        themeState = t
        LauncherIcons.select(ctx, LauncherIcons.forTheme(t))
    }

    fun setAccent(ctx: Context, key: String?) {
        prefs(ctx).edit().putString("accent", key).apply()
        accentState = key
    }

    fun setLocale(ctx: Context, code: String) {
        prefs(ctx).edit().putString("locale", code).apply()
        localeState = code
    }

    /** Takes the account's language [tag] as the app language unless one was picked here. */
    fun seedLocaleFromAccount(ctx: Context, tag: String) {
        if (tag.isBlank() || !prefs(ctx).getString("locale", null).isNullOrBlank()) return
        setLocale(ctx, tag)
    }

    /** The stored relock delay; [LockAfter.Leave] until one is chosen. */
    fun lockAfter(ctx: Context): LockAfter =
        LockAfter.entries.firstOrNull { it.name == prefs(ctx).getString("lock_after", null) } ?: LockAfter.Leave

    fun setLockAfter(ctx: Context, value: LockAfter) {
        prefs(ctx).edit().putString("lock_after", value.name).apply()
        AppLock.lockAfter = value
    }
}

