/*
 * Wraps the confirmation as a no-argument callback that cancels it; equal confirmations give equal
 * wrappers.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

/** Cancels the system exit - see [ConfirmSystemExit]. */
internal data class CancelSystemExit(private val confirmation: SystemExitConfirmation) : () -> Unit {
    override fun invoke() {
        confirmation.cancel()
    }
}
