/*
 * Pairs the chosen action with its notification; emitted by the center's performAction for
 * non-dismiss actions.
 */
package ua.fenvovan.mp.domain.notification

data class ActableNotificationActionEvent(
    val notificationId: String,
    val actionId: String,
)
