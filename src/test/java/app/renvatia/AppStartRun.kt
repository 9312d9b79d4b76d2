package app.renvatia

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import app.renvatia.tablet.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the README's start command (`mvn -Prun test`) runs only this class. It starts the
 * program as a user does (GpsApp, then MainActivity) under Robolectric, against the server
 * replacement the test JVM starts, prints what the first screen shows, and with
 * -Drun.screenshot=FILE.png (and -Drobolectric.graphicsMode=NATIVE) saves a picture of it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartRun {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("== started ${compose.activity.javaClass.name}; what the first screen shows:")
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = 30))
        System.getProperty("run.screenshot")?.takeIf { it.isNotBlank() }?.let { path ->
            val bmp = compose.onRoot().captureToImage().asAndroidBitmap()
            File(path).absoluteFile.also { it.parentFile?.mkdirs() }.outputStream().use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("== screenshot ${bmp.width}x${bmp.height} -> $path")
        }
    }
}
