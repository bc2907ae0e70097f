package ua.fenvovan.mp.workspace.ui

/**
 * Holds the listener that is notified whenever a user interaction is reported,
 * used by automatic screen-off.
 */
internal object AutomaticScreenOffInteraction {
    /**
     * Volatile so a listener set on one thread is seen by reporting threads.
     */
    @Volatile
    var listener: (() -> Unit)? = null

    fun notifyInteraction() {
        listener?.invoke()
    }
}
