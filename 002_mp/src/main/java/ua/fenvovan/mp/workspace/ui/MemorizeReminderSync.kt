/*
 * Pushes the current profile's memorize reminder settings (enabled flag, hour and minute) to the
 * reminder scheduler each time it is invoked.
 */
package ua.fenvovan.mp.workspace.ui

import kotlinx.coroutines.CoroutineScope
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.workspace.profile.WorkspaceProfileSession

internal class MemorizeReminderSync(private val profileSession: WorkspaceProfileSession, private val dependencies: WorkspaceScreenDependencies) {
	suspend operator fun invoke(scope: CoroutineScope) {
		// The scheduler receives values read after normalized(), not the raw stored prefs.
		val memorize = profileSession.profile.prefs.memorize.normalized()
		dependencies.memorize.reminderScheduler.update(
			enabled = memorize.reminderEnabled,
			hourOfDay = memorize.reminderHour,
			minute = memorize.reminderMinute,
		)
	}
}
