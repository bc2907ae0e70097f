/*
 * Waits, inside a logged startup step, for the user's choice after an incomplete startup, then
 * runs the matching recovery action.
 */
package ua.fenvovan.mp.common.diagnostics

import ua.fenvovan.mp.common.diagnostics.StartupRecoveryChoice
import ua.fenvovan.mp.workspace.startup.WorkspaceStartupController

// Returns true when the chosen recovery action restarts the app, false when the user cancels.
internal suspend fun WorkspaceStartupController.runStartupRecoveryChoice(): Boolean =
    startupProcessLogger.step("Awaiting incomplete-startup recovery choice") {
        // This when yields the result, so it must cover all four choices, and adding an enum value
        // breaks compilation here.
        when (awaitStartupRecoveryChoice()) {
            StartupRecoveryChoice.CLEAR_CACHE -> {
                clearCacheAndRestart()
                true
            }
            StartupRecoveryChoice.RESET_WINDOWS -> {
                resetWindowsAndRestart()
                true
            }
            StartupRecoveryChoice.RESET -> {
                resetSettingsAndRestart()
                true
            }
            // Cancel logs the choice and calls rememberStartupRecoveryTimer before yielding false.
            StartupRecoveryChoice.CANCEL -> {
                startupProcessLogger.log("Startup recovery: user chose Cancel")
                rememberStartupRecoveryTimer()
                false
            }
        }
    }
