/*
 * The device storage of offline music as the Settings page shows it: the space the kept songs
 * use (files under files/offline), the limit the user sets (in GB, "offline" preferences) and
 * clearing them all.
 */
package app.renvatia.player

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun offlineDir(ctx: Context) = File(ctx.filesDir, "offline")

private fun offlinePrefs(ctx: Context) = ctx.getSharedPreferences("offline", Context.MODE_PRIVATE)

/** Bytes the kept songs take on the device. */
suspend fun Offline.usedBytes(ctx: Context): Long = withContext(Dispatchers.IO) {
    offlineDir(ctx).walkTopDown().filter { it.isFile }.sumOf { it.length() }
}

/** The storage limit for offline music in GB (2 until chosen). */
fun Offline.limitGb(ctx: Context): Int = offlinePrefs(ctx).getInt("limit_gb", 2)

fun Offline.setLimitGb(ctx: Context, gb: Int) {
    offlinePrefs(ctx).edit().putInt("limit_gb", gb).apply()
}

/** Deletes every kept song. */
fun Offline.clearAll(ctx: Context) {
    offlineDir(ctx).deleteRecursively()
}
