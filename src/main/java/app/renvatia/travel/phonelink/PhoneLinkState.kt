/*
 * Holds process-wide phone-link state: the latest notification, media playback info and call info,
 * each exposed as a read-only StateFlow. Writers call the post, update and clear methods, and
 * observers collect the flows. The notification is a single slot, so each post replaces whatever
 * was shown before.
 */
package app.renvatia.travel.phonelink

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneLinkState {

    data class NotificationItem(
        val id: String,
        val packageName: String,
        val appName: String,
        val title: String,
        val text: String,
        val timestamp: Long = System.currentTimeMillis()
    )

    data class MediaInfo(
        val trackName: String = "",
        val artist: String = "",
        val album: String = "",
        val isPlaying: Boolean = false,
        val packageName: String = ""
    )

    data class CallInfo(
        val callerName: String = "",
        val phoneNumber: String = "",
        val isRinging: Boolean = false,
        val isActive: Boolean = false
    )

    /**
     * Records dismissed ids. Posting an id again removes it from this set and shows the item
     * anyway, so a dismissal never blocks a repost.
     */
    private val _dismissedIds = mutableSetOf<String>()

    private val _latestNotification = MutableStateFlow<NotificationItem?>(null)
    val latestNotification: StateFlow<NotificationItem?> = _latestNotification.asStateFlow()

    private val _mediaInfo = MutableStateFlow(MediaInfo())
    val mediaInfo: StateFlow<MediaInfo> = _mediaInfo.asStateFlow()

    private val _callInfo = MutableStateFlow(CallInfo())
    val callInfo: StateFlow<CallInfo> = _callInfo.asStateFlow()

    fun dismissNotification(id: String) {
        _dismissedIds.add(id)
        /**
         * Clears the slot only if it currently holds this id. Dismissing an older id leaves the
         * newer notification visible.
         */
        if (_latestNotification.value?.id == id) {
            _latestNotification.value = null
        }
    }

    fun postNotification(item: NotificationItem) {
        if (item.id in _dismissedIds) {
            _dismissedIds.remove(item.id)
        }
        _latestNotification.value = item
    }

    fun clearNotification() {
        _latestNotification.value = null
    }

    fun updateMedia(info: MediaInfo) {
        _mediaInfo.value = info
    }

    fun updateCall(info: CallInfo) {
        _callInfo.value = info
    }

    fun clearCall() {
        // Resets to the all-default CallInfo (empty strings, not ringing, not active) rather than
        // null, so collectors always receive a non-null value.
        _callInfo.value = CallInfo()
    }
}
