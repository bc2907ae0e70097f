/*
 * Wraps the confirmation as a no-argument callback that confirms it; equal confirmations give
 * equal wrappers.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

/** Confirms the system exit. */
internal data class ConfirmSystemExit(private val confirmation: SystemExitConfirmation) : () -> Unit {
    override fun invoke() {
        confirmation.confirm()
    }
}
