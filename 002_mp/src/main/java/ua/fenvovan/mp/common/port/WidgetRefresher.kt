package ua.fenvovan.mp.common.port

/**
 * Refreshes the app's home-screen widgets.
 */
interface WidgetRefresher {
    suspend fun refreshAll()

    /**
     * Refreshes only the widget with this instance id.
     */
    suspend fun refresh(instanceId: String)
}
