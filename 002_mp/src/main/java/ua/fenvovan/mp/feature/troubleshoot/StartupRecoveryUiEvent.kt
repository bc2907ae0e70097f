/*
 * Defines the four actions the startup recovery screen can report to
 * StartupRecoveryViewModel.onEvent.
 */
package ua.fenvovan.mp.feature.troubleshoot

sealed interface StartupRecoveryUiEvent {

    data object ClearCache : StartupRecoveryUiEvent

    data object ResetWindows : StartupRecoveryUiEvent

    data object Reset : StartupRecoveryUiEvent

    data object Cancel : StartupRecoveryUiEvent
}
