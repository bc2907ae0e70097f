package ua.fenvovan.mp.common.port

interface NotificationPermission {
    fun hasPermission(): Boolean

    /**
     * Asks the user where the platform needs it; returns whether the permission is granted.
     */
    suspend fun requestPermission(): Boolean
}
