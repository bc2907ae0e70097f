/*
 * Binds one notification to its center, so a UI callback that gets only an action id can forward
 * it as that notification's action.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.domain.notification.ActableNotification
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter

internal class NotificationActionHandler(
    private val notificationCenter: ActableNotificationCenter,
    private val notification: ActableNotification,
) : (String) -> Unit {
    override fun invoke(actionId: String) {
        notificationCenter.performAction(notification.id, actionId)
    }
}
