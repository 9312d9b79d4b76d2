package app.renvatia.ui

import app.renvatia.net.BillingApi

/** Pro-gating UI state. */
data class ProState(
    val status: BillingApi.Status? = null,
    /** True until [status] is known; the UI should not guess the plan meanwhile. */
    val loading: Boolean = true,
    /** An operation is in flight. */
    val busy: Boolean = false,
    /** Optional status message string resource. */
    val message: Int? = null,
)
