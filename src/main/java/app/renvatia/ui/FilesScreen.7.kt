/*
 * Mirrors a picked document tree into Drive, creating folders depth-first and queuing each
 * folder's direct files under the new folder's id; onDone runs after the walk, or at once when the
 * tree can't be opened.
 */
package app.renvatia.ui

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.renvatia.net.DriveApi
import app.renvatia.work.Uploads
import java.util.concurrent.CancellationException

internal suspend fun uploadTree(context: android.content.Context, dir: android.net.Uri, parentId: String, onDone: () -> Unit) {
    val tree = DocumentFile.fromTreeUri(context, dir) ?: return onDone()
    // Recreates the folder in Drive, queues its files for upload, then descends into its subfolders.
    suspend fun walk(node: DocumentFile, parent: String) {
        // A failed creation skips this folder and its whole subtree; cancellation is rethrown so
        // the coroutine stops.
        val created = try {
            DriveApi.createFolder(context, node.name ?: "folder", parent)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return
        val children = node.listFiles()
        val files = children.filter { it.isFile }.map { it.uri }
        Uploads.enqueue(context, files, "drive", parentId = created.id)
        for (c in children) if (c.isDirectory) walk(c, created.id)
    }
    walk(tree, parentId)
    // Not reached if cancellation propagates out of walk.
    onDone()
}
