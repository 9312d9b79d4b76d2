/*
 * Receives the result of adding one ICE candidate; failures get logged with the candidate's type,
 * while successes are ignored.
 */
package app.renvatia.ui

import app.renvatia.LogBus
import org.webrtc.AddIceObserver
import org.webrtc.IceCandidate

class CallManagerAddCandidateObserver(private val candidate: IceCandidate) : AddIceObserver {
    override fun onAddFailure(error: String?) { LogBus.log("CALL", "candidate refused (${CallManager.typeOf(candidate.sdp)}): $error") }
    override fun onAddSuccess() {}
}
