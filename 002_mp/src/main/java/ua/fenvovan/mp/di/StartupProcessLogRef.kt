/*
 * Callable that writes each startup line through the ring-buffer logger's persistNowBlocking, so
 * the caller waits while it is stored.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.diagnostics.RingBufferFileLogger

class StartupProcessLogRef(
    private val logger: RingBufferFileLogger,
) {
    operator fun invoke(line: String) {
        logger.persistNowBlocking(line)
    }
}
