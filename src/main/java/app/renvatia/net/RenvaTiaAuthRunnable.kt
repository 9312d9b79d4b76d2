/*
 * Runs one fixed action chosen by classId, so a single Runnable type can stand for several
 * callbacks; id 1 does nothing.
 */
package app.renvatia.net

import android.util.Log

import org.webrtc.EglBase10Impl
import org.webrtc.EglBase14Impl

class RenvaTiaAuthRunnable(val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> RenvaTiaAuth.lambdaZero()
            1 -> {}
            2 -> Log.d("Camera2CapturePipeline", "enableExternalFlashAeMode disabled")
            3 -> RenvaTiaAuth.lambdaThree()
            // Any id outside 0..4, negatives included, falls through to the EglBase14Impl branch
            // below.
            4 -> EglBase10Impl.EglConnection.`$r8$lambda$1n3bkUN_o98Hb3gnSwMxRYhYoNU`()
            else -> EglBase14Impl.EglConnection.`$r8$lambda$vvVpYctdmSndC0RY6VXqryrFIFI`()
        }
    }
}
