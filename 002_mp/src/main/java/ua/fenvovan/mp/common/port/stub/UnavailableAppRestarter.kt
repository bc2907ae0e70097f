/*
 * Reports that restarting is impossible, and restart returns without doing anything.
 */
package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.AppRestarter

object UnavailableAppRestarter : AppRestarter {
    override val canRestart: Boolean = false

    override fun restart() = Unit
}
