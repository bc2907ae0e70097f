/*
 * Suspends while collecting the notification center's action events; NotificationActionCollector
 * turns each recognized action into a workspace UI event passed to onEvent.
 */
package ua.fenvovan.mp.workspace.ui

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.domain.notification.ActableNotificationCenter

internal class ActionEventsCollector(
	private val notificationCenter: ActableNotificationCenter,
	private val onEvent: (WorkspaceUiEvent) -> Unit,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) = notificationCenter.actionEvents.collect(NotificationActionCollector(onEvent))
}
