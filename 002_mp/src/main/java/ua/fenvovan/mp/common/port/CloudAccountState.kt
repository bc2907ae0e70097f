/*
 * Models a cloud account as disconnected, connecting, connected with an optional label, or failed
 * with a user-facing message.
 */
package ua.fenvovan.mp.common.port

sealed interface CloudAccountState {
    data object Disconnected : CloudAccountState
    data object Connecting : CloudAccountState
    data class Connected(val accountLabel: String?) : CloudAccountState
    data class Error(val userMessage: String) : CloudAccountState
}
