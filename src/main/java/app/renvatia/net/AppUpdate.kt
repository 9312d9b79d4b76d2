/*
 * The app's own updates: which version is installed, which one the server publishes, and whether
 * this app may install packages (the "install unknown apps" permission).
 */
package app.renvatia.net

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.Formatter

object AppUpdate {
    /** A published build: [size] is for display, [url] is where the package is fetched. */
    data class Release(val version: String, val size: String, val url: String)

    /** The installed version name, "0" when it cannot be read. */
    fun installed(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "0"

    /** The latest published build (GET /api/app/release → {version, sizeBytes, url}), or null when
     *  none is published or the server cannot be asked. */
    suspend fun published(ctx: Context): Release? = runCatching {
        val j = ApiClient.get(ctx, "/api/app/release")
        val version = j.optString("version").ifBlank { return null }
        Release(version, Formatter.formatShortFileSize(ctx, j.optLong("sizeBytes")), j.optString("url"))
    }.getOrNull()

    /** True when [published] is a higher dotted version than [installed] ("0.156" > "0.155"). */
    fun isNewer(published: String, installed: String): Boolean {
        val a = published.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val b = installed.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Opens the system setting that lets this app install packages. */
    fun openInstallSetting(ctx: Context) {
        runCatching {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
