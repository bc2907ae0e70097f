package ua.fenvovan.mp.common.port

/**
 * Platform implementation for restarting the app.
 */
interface AppRestarter {
    val canRestart: Boolean

    /**
     * Called before a restart. Does nothing by default.
     */
    fun prepareRestart() = Unit

    /**
     * Callers check canRestart first and call prepareRestart before this.
     */
    fun restart()
}
