/*
 * Defines four singleton startup recovery commands under one sealed interface, letting a when over
 * them be exhaustive.
 */
package ua.fenvovan.mp.feature.troubleshoot

sealed interface StartupRecoveryUiCommand {
    data object ClearCache : StartupRecoveryUiCommand
    data object ResetWindows : StartupRecoveryUiCommand
    data object Reset : StartupRecoveryUiCommand
    data object Cancel : StartupRecoveryUiCommand
}
