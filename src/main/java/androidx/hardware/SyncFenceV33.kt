/*
 * Adapts a platform SyncFence to SyncFenceImpl by delegating signal time, waiting and closing to
 * it.
 */
package androidx.hardware

import android.hardware.SyncFence

internal class SyncFenceV33(syncFence: SyncFence) : SyncFenceImpl {
    @JvmField
    val mSyncFence = syncFence
    override val signalTimeNanos: Long
        get() = mSyncFence.signalTime

    override fun awaitForever(): Boolean = mSyncFence.awaitForever()

    override fun close() {
        mSyncFence.close()
    }
}
