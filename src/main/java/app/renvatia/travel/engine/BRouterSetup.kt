/*
 * Copies the bundled routing profiles, segment files and maps from the APK assets into filesDir on
 * a background thread. It then sets ready to true so observers know the files are in place. The
 * init method starts this, and ready stays false until all three trees have been walked.
 */
package app.renvatia.travel.engine

import android.content.Context
import app.renvatia.travel.util.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BRouterSetup {
    @Volatile private var started = false
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    private fun copyAssetDir(context: Context, assetPath: String) {
        val outDir = File(context.filesDir, assetPath)
        outDir.mkdirs()
        // If the listing fails or returns null, that whole subtree is skipped, although the output
        // directory has already been created.
        val entries = try { context.assets.list(assetPath) } catch (e: IOException) {
            AppLog.e("BRouterSetup", "list failed: $assetPath (${e.message})")
            return
        } ?: return
        for (entry in entries) {
            val child = "$assetPath/$entry"
            // An asset entry with a non-empty listing is a directory; anything else is copied as a file
            val grandchildren = try { context.assets.list(child) } catch (e: Exception) { null }
            if (!grandchildren.isNullOrEmpty()) {
                copyAssetDir(context, child)
            } else {
                val outFile = File(outDir, entry)
                // Non-empty files are kept, so later runs copy only what is missing. A zero-length
                // file left by an earlier failed copy is written again.
                if (outFile.exists() && outFile.length() > 0L) continue
                val tmpFile = File(outDir, "$entry.tmp")
                try {
                    context.assets.open(child).use { input ->
                        FileOutputStream(tmpFile).use { output -> input.copyTo(output, 8192) }
                    }
                    if (!tmpFile.renameTo(outFile)) throw IOException("rename failed: $tmpFile")
                    AppLog.i("BRouterSetup", "copied $child (${outFile.length()} bytes)")
                } catch (e: IOException) {
                    AppLog.e("BRouterSetup", "copy failed $child: ${e.message}")
                }
            }
        }
    }

    private fun copyAssets(context: Context) {
        val t = System.currentTimeMillis()
        copyAssetDir(context, "brouter/profiles2")
        copyAssetDir(context, "brouter/segments4")
        copyAssetDir(context, "maps")
        // This is set after all three trees are walked, even if individual copies logged errors.
        _ready.value = true
        AppLog.i("BRouterSetup", "assets ready in ${System.currentTimeMillis() - t}ms")
    }

    fun init(context: Context) {
        // Once started is set, later calls return at once.
        if (started) return
        started = true
        // Using the application context keeps the worker thread from holding on to an Activity.
        val app = context.applicationContext
        Thread({ copyAssets(app) }, "asset-copy").start()
    }
}
