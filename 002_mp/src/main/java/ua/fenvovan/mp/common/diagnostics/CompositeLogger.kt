package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.common.port.Logger

/**
 * [Logger] that forwards every message to each delegate in order.
 */
class CompositeLogger(
    private val delegates: List<Logger>,
) : Logger {
    override fun log(message: String) {
        // An exception thrown by one delegate stops delivery to later ones.
        for (delegate in delegates) {
            delegate.log(message)
        }
    }
}
