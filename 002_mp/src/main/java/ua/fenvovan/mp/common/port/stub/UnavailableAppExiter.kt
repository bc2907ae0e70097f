/*
 * Satisfies the app exit port; calling exit returns without doing anything, so the process keeps
 * running.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.AppExiter

object UnavailableAppExiter : AppExiter {
    override fun exit() = Unit
}
