package ua.fenvovan.mp.common.port

/**
 * Platform implementation that keeps long-running work alive while the block runs.
 */
interface BackgroundWorkKeepAlive {
    /**
     * Keep-alive lasts only while the block runs, and the block's result is returned.
     */
    suspend fun <T> withKeepAlive(
        workId: String,
        notificationMessage: String,
        block: suspend () -> T,
    ): T

    fun stopForAppExit() = Unit
}
