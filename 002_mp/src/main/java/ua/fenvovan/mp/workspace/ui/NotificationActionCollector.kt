/*
 * Turns notification action events into workspace UI events by matching on the action id.
 */
package ua.fenvovan.mp.workspace.ui

import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.domain.notification.ActableNotificationActionEvent

internal class NotificationActionCollector(private val onEvent: (WorkspaceUiEvent) -> Unit) : FlowCollector<ActableNotificationActionEvent> {
	override suspend fun emit(value: ActableNotificationActionEvent) {
		// Ids other than these two match no branch and are silently dropped.
		when (value.actionId) {
			"open_memorize" -> onEvent(WorkspaceUiEvent.OpenMemorize(true))

			"open_cloud_sync" -> onEvent(WorkspaceUiEvent.OpenCloudSync)
		}
	}
}
