/*
 * Gives callers one fence type over two backends: each constructor stores a SyncFenceImpl, and
 * waiting and closing are forwarded to it unchanged.
 */
package androidx.hardware

import android.hardware.SyncFence

/**
 * Wraps a fence that can be waited on and closed, backed either by a platform [SyncFence] or by a
 * [SyncFenceV19].
 */
class SyncFenceCompat : AutoCloseable {
    @JvmField
    internal val mImpl: SyncFenceImpl

    internal constructor(syncFenceV19: SyncFenceV19) {
        mImpl = syncFenceV19
    }

    /**
     * The platform fence is wrapped in SyncFenceV33, so both constructors yield the same
     * interface.
     */
    internal constructor(syncFence: SyncFence) {
        mImpl = SyncFenceV33(syncFence)
    }

    /**
     * Blocks the caller until the fence has been signaled.
     */
    fun awaitForever() {
        mImpl.awaitForever()
    }

    /**
     * Releases resources held.
     */
    override fun close() {
        mImpl.close()
    }
}
