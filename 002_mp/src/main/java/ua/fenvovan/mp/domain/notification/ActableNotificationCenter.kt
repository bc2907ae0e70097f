/*
 * Holds at most one active in-app notification and mirrors every post and dismissal to a system
 * notifier. performAction publishes the chosen action on a shared flow, then dismisses.
 */
package ua.fenvovan.mp.domain.notification

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import ua.fenvovan.mp.common.port.SystemNotifier
import ua.fenvovan.mp.common.port.stub.NoOpSystemNotifier

class ActableNotificationCenter(
    private val systemNotifier: SystemNotifier = NoOpSystemNotifier,
) {
    private val _active = MutableStateFlow<ActableNotification?>(null)
    val active: StateFlow<ActableNotification?> = _active.asStateFlow()

    /**
     * Without replay, events sent while no collector is subscribed are not kept; up to 16 are
     * buffered for slow collectors.
     */
    private val _actionEvents = MutableSharedFlow<ActableNotificationActionEvent>(extraBufferCapacity = 16)
    val actionEvents: SharedFlow<ActableNotificationActionEvent> = _actionEvents.asSharedFlow()

    fun post(notification: ActableNotification) {
        val current = _active.value
        // A different-id non-error post cannot displace an active ERROR: active ERROR "sync" plus
        // INFO "memorize" keeps "sync" active, yet INFO still reaches the system notifier.
        if (
            current != null &&
            current.id != notification.id &&
            current.severity == ActableNotificationSeverity.ERROR &&
            notification.severity != ActableNotificationSeverity.ERROR
        ) {
            systemNotifier.show(notification)
            return
        }
        _active.value = notification
        systemNotifier.show(notification)
    }

    fun dismiss(id: String) {
        // The system cancel runs even when ids differ, withdrawing notifications shown only
        // through the notifier.
        if (_active.value?.id == id) {
            _active.value = null
        }
        systemNotifier.cancel(id)
    }

    fun cancel(id: String) = dismiss(id)

    fun performAction(notificationId: String, actionId: String) {
        if (actionId == ActableNotificationActionIds.DISMISS) {
            dismiss(notificationId)
            return
        }
        // The event is emitted before dismissal.
        _actionEvents.tryEmit(ActableNotificationActionEvent(notificationId, actionId))
        dismiss(notificationId)
    }
}
