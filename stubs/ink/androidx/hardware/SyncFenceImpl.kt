/*
 * Stand-in for the parts of androidx.graphics' androidx.hardware package that the committed
 * SyncFenceCompat and SyncFenceV33 build on (the library comes with androidx.ink, which is not served
 * here): the fence interface, and a fence for devices before API 33, which here is already signalled
 * when made (nothing in this build renders with GPU fences).
 */
package androidx.hardware

internal interface SyncFenceImpl : AutoCloseable {
    /** When the fence was signalled, in System.nanoTime() time. */
    val signalTimeNanos: Long

    /** Waits until the fence is signalled; true once it is. */
    fun awaitForever(): Boolean
}

internal class SyncFenceV19 : SyncFenceImpl {
    override val signalTimeNanos: Long = System.nanoTime()

    override fun awaitForever(): Boolean = true

    override fun close() = Unit
}
