package ua.fenvovan.mp.common.port

/**
 * Platform implementation for closing the running app.
 */
interface AppExiter {
    /**
     * Ends the running app, and there is no return value to check.
     */
    fun exit()
}
