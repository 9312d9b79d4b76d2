/*
 * Copies bundled asset files into app-private storage and lists asset folders, logging each
 * outcome through AppLog. An IOException becomes a null result instead of propagating to the
 * caller.
 */
package app.renvatia.travel.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AssetUtils {

    /**
     * 把 assets 中的文件复制到 filesDir/destDir 下(已存在则跳过),返回绝对路径;失败返回 null。
     */
    fun copyAssetToFilesDir(context: Context, assetPath: String, destDir: String): String? {
        // Only the asset's file name is kept, so "maps/a/x.db" with destDir "db" goes to
        // filesDir/db/x.db, and assets with the same name in different folders land on one file.
        val file = File(context.filesDir, "$destDir/${File(assetPath).name}")
        // Only existence is checked, not size or content, so a file left from an earlier copy is
        // returned unchanged.
        if (file.exists()) {
            AppLog.i("AssetUtils", "already exists: ${file.absolutePath}")
            return file.absolutePath
        }
        return try {
            // A failure to create the folder shows up as an IOException when the output stream
            // opens, and returns null.
            file.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            AppLog.i("AssetUtils", "copied $assetPath -> ${file.absolutePath}")
            file.absolutePath
        } catch (e: IOException) {
            AppLog.e("AssetUtils", "copy failed: ${e.message}")
            file.delete()
            null
        }
    }

    /**
     * 枚举 assets 目录下的文件列表,失败返回 null。
     */
    fun listAssets(context: Context, path: String): Array<String>? {
        return try {
            // A path with no entries yields an empty array, not null.
            context.assets.list(path)
        } catch (e: IOException) {
            AppLog.e("AssetUtils", "list failed: ${e.message}")
            null
        }
    }
}
