package ua.fenvovan.mp.common.port

/** Always reports the notification permission as granted. */
object GrantedNotificationPermission : NotificationPermission {
    override fun hasPermission(): Boolean = true
    /**
     * Never prompts, so callers awaiting a request get true immediately.
     */
    override suspend fun requestPermission(): Boolean = true
}
