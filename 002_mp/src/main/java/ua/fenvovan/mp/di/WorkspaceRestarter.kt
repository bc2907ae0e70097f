/*
 * Exposes the app restarter's restart() as a function that takes no arguments and returns nothing.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.AppRestarter

private class WorkspaceRestarter(private val restarter: AppRestarter) : () -> Unit {
    override fun invoke() {
        restarter.restart()
    }
}
