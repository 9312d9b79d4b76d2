/*
 * Switches the launcher icon by enabling one activity alias of this package and disabling the
 * others, including a legacy alias. current and enabled turn component states back into a
 * LauncherIcon, and forTheme maps a dark palette to Black and any other palette to White. select
 * records the prior states and keeps only the real changes. It applies them in one batch on API 33
 * and above, or one call at a time with rollback on older versions.
 */
package app.renvatia.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object LauncherIcons {
    fun current(context: Context): LauncherIcon =
        LauncherIcon.entries.firstOrNull {
            // Returns the first icon, in entries order, that counts as enabled; if none does, it
            // falls back to White.
            enabled(it, context.packageManager.getComponentEnabledSetting(component(context, it)))
        } ?: LauncherIcon.White

    fun forTheme(theme: AppTheme): LauncherIcon =
        if (theme.palette.isDark) LauncherIcon.Black else LauncherIcon.White

    fun select(context: Context, selected: LauncherIcon) {
        val manager = context.packageManager
        val allAliases = LauncherIcon.entries.map { it.alias }
        // LEGACY_GOLD joins the list so it gets disabled unless it matches the selected alias.
        val aliases = listOf(LEGACY_GOLD) + allAliases
        val previous = aliases.associateWith { alias ->
            manager.getComponentEnabledSetting(component(context, alias))
        }
        val desired = aliases.associateWith { alias ->
            if (alias == selected.alias) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // Aliases already in their desired state are skipped. An alias in the default state always
        // counts as a change, because desired holds only enabled or disabled.
        val changes = desired.filter { (alias, state) ->
            previous[alias]?.let { it != state } ?: true
        }
        if (changes.isEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            manager.setComponentEnabledSettings(
                changes.map { (alias, state) ->
                    PackageManager.ComponentEnabledSetting(component(context, alias), state, PackageManager.DONT_KILL_APP)
                },
            )
            return
        }
        try {
            // Enable the selected alias first, then disable the others.
            val order = listOf(selected.alias) +
                aliases.filter { it != selected.alias }
            // Because the selected alias goes first, at least one alias stays enabled between the
            // separate calls.
            order
                .filter { it in changes }
                .forEach { alias ->
                    manager.setComponentEnabledSetting(
                        component(context, alias),
                        changes.getValue(alias),
                        PackageManager.DONT_KILL_APP,
                    )
                }
        } catch (error: RuntimeException) {
            // Restore the previous states before rethrowing.
            previous.entries.sortedBy { it.key }.forEach { (alias, state) ->
                runCatching {
                    // runCatching lets every alias be attempted even if one restore fails.
                    manager.setComponentEnabledSetting(component(context, alias), state, PackageManager.DONT_KILL_APP)
                }
            }
            throw error
        }
    }

    private fun component(context: Context, icon: LauncherIcon): ComponentName =
        component(context, icon.alias)

    private fun component(context: Context, alias: String): ComponentName =
        ComponentName(context.packageName, "${context.packageName}.$alias")

    private fun enabled(icon: LauncherIcon, state: Int): Boolean = when (state) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        // The default state counts as enabled only for White, which matches the fallback in
        // current.
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> icon == LauncherIcon.White
        else -> false
    }

    private const val LEGACY_GOLD = "LauncherGold"
}
