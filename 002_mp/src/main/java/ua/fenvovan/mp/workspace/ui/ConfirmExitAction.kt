/*
 * Wraps a SystemExitConfirmation as a no-argument function that calls its confirm method.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.exit.SystemExitConfirmation

private class ConfirmExitAction(
    private val confirmation: SystemExitConfirmation,
) : () -> Unit {
    override fun invoke() = confirmation.confirm()
}
