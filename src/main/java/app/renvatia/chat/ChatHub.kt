/*
 * The chat hub: the account-wide chat state that the rest of the app calls into. Only the two
 * hooks the network layer calls exist yet (sign-out and reconnect); the chat feature fills in the
 * conversations, the realtime link and the send queue here.
 */
package app.renvatia.chat

import android.content.Context

object ChatHub {
    /** Sends the chat messages that waited for the network. Nothing is queued before the chat
     *  transport exists, so there is nothing to send yet. */
    fun resendWaiting() = Unit

    /** Drops the signed-out account's chat state; none is held before the chat feature exists. */
    fun forget(ctx: Context) = Unit
}
