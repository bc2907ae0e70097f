/*
 * Defines the extra keys for actionable notifications and forwards a notification id and action id
 * to the currently registered handler.
 */
package ua.fenvovan.mp.common.port

object ActableNotificationDeepLink {
    const val EXTRA_NOTIFICATION_ID = "ua.fenvovan.mp.actable.NOTIFICATION_ID"
    const val EXTRA_ACTION_ID = "ua.fenvovan.mp.actable.ACTION_ID"
    const val ACTION_OPEN_PRIMARY = "open_primary"

    var handler: ((String, String) -> Unit)? = null

    fun dispatch(notificationId: String, actionId: String) {
        // Blank notification ids are dropped, and with no handler set the call does nothing.
        if (notificationId.isBlank()) return
        handler?.invoke(notificationId, actionId)
    }
}
