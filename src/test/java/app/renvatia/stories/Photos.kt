/*
 * Test helper: small photos with their taking time and place in EXIF, as device files, uploaded
 * through the app's upload queue.
 */
package app.renvatia.stories

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import app.renvatia.Jobs.ctx
import app.renvatia.data.UploadDatabase
import app.renvatia.net.RenvaTiaAuth
import app.renvatia.work.Uploads
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

object Photos {
    /** A 64×48 JPEG named [name], taken at [takenAt] ("yyyy:MM:dd HH:mm:ss"), at [lat],[lng] when given. */
    fun jpeg(name: String, takenAt: String, lat: Double? = null, lng: Double? = null): Uri {
        val f = File(ctx.cacheDir, name)
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(name.hashCode()); fillRect(0, 0, 64, 48); dispose() }
        ImageIO.write(img, "jpg", f)
        ExifInterface(f).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, takenAt)
            if (lat != null && lng != null) setLatLong(lat, lng)
            saveAttributes()
        }
        return FileProvider.getUriForFile(ctx, "app.renvatia.fileprovider", f)
    }

    /** Uploads [uris] as [category] and waits (60 s at most) until the queue has sent them all. */
    fun upload(uris: List<Uri>, category: String = "stories") = runBlocking {
        Uploads.enqueue(ctx, uris, category)
        withTimeout(60_000) {
            UploadDatabase.get(ctx).jobs().all(RenvaTiaAuth.userId(ctx)!!).first { all ->
                all.firstOrNull { it.state == "failed" }?.let { error("upload failed: ${it.error}") }
                all.count { it.state == "done" } >= uris.size
            }
        }
    }
}
