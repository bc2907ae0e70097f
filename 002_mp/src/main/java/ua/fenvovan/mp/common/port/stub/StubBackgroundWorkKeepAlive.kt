package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.BackgroundWorkKeepAlive

/** Runs blocks in-process with no OS-level keep-alive. */
object StubBackgroundWorkKeepAlive : BackgroundWorkKeepAlive {
    /**
     * Ignores workId and the message; the block's result or exception passes straight through.
     */
    override suspend fun <T> withKeepAlive(
        workId: String,
        notificationMessage: String,
        block: suspend () -> T,
    ): T = block()
}
