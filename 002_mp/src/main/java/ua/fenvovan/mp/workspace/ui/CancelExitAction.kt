/*
 * Wraps a SystemExitConfirmation as a no-argument function that calls its cancel.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

private class CancelExitAction(
    private val confirmation: SystemExitConfirmation,
) : () -> Unit {
    override fun invoke() = confirmation.cancel()
}
