/*
 * Shows the workspace settings screen and connects it to a view model that works on values the
 * caller owns. The caller's profile prefs, shortcuts, screen-off setting and active window, plus a
 * computed list of UI languages, are sent to the view model as an Open event. The view model's
 * commands come back out through the caller's callbacks, which persist changes, open overlays,
 * restart the app or dismiss. Nothing is drawn until the view model has published a state. While a
 * localization change is pending, a confirmation dialog is composed on top of the screen.
 */
package ua.fenvovan.mp.workspace.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.locale.AppUiLanguages
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.di.WorkspaceSettingsFeatureDependencies
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.shortcut.FrequentAction
import ua.fenvovan.mp.domain.shortcut.FrequentActionDefaults
import ua.fenvovan.mp.feature.module.localizedLanguageName
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_restart_app
import ua.fenvovan.mp.shared.generated.resources.settings_confirm_localization_language_change
import ua.fenvovan.mp.shared.generated.resources.settings_system_language_labeled
import ua.fenvovan.mp.workspace.overlay.WorkspaceOverlay

/**
 * This host keeps no settings state of its own: persisted values arrive as parameters and leave
 * only through the on…Changed callbacks.
 */
@Composable
fun WorkspaceSettingsHost(
    dependencies: WorkspaceSettingsFeatureDependencies,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    actionShortcuts: Map<FrequentAction, List<String>> = FrequentActionDefaults.map,
    automaticScreenOff: AutomaticScreenOff = AutomaticScreenOff.DEFAULT,
    activeBibleWindowId: String?,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onActionShortcutsChanged: (Map<FrequentAction, List<String>>) -> Unit,
    onAutomaticScreenOffChanged: (AutomaticScreenOff) -> Unit,
    onOpenOverlay: (WorkspaceOverlay) -> Unit,
    onDismiss: () -> Unit,
) {
    // The key is the dependencies instance, so a new instance creates a new view model. That also
    // restarts command collection and makes the old view model receive Close.
    val viewModel = remember(dependencies) {
        dependencies.viewModel()
    }
    // The state is nullable; a null value makes the function return early further down.
    val state by viewModel.state.collectAsState()
    // The system language is read once for each provider instance; a later system change is seen
    // only if the provider instance changes.
    val systemUiLanguageCode = remember(dependencies.systemLocaleProvider) {
        dependencies.systemLocaleProvider.systemLanguageCode()
    }
    // AppUiLanguages.resolveFromSystem turns the raw system code into the code that choosing
    // "system" stands for. The dialog label uses it when the pending code is null.
    val effectiveSystemUiLanguageCode = remember(systemUiLanguageCode) {
        AppUiLanguages.resolveFromSystem(systemUiLanguageCode)
    }
    val availableUiLanguages = remember(
        dependencies.languageDisplayNameProvider,
        systemUiLanguageCode,
        profilePrefs.localizationLanguage,
    ) {
        // Every option's name is written in the app's current localization language, so changing
        // that preference renames and re-sorts the list. Lowercasing makes the sort ignore case.
        val displayLanguage = profilePrefs.appLocalizationLanguage(systemUiLanguageCode)
        AppUiLanguages.codes
            .map { code ->
                AppUiLanguageOption(
                    code = code,
                    displayName = localizedLanguageName(
                        languageCode = code,
                        displayLanguageCode = displayLanguage,
                        provider = dependencies.languageDisplayNameProvider,
                    ),
                )
            }
            .sortedBy { it.displayName.lowercase() }
    }
    // The effect runs on first composition and again whenever any key changes. Each run sends a
    // full snapshot in a new Open event, so the view model never has to merge partial updates.
    LaunchedEffect(
        profilePrefs,
        actionShortcuts,
        automaticScreenOff,
        activeBibleWindowId,
        availableUiLanguages,
        effectiveSystemUiLanguageCode,
    ) {
        // The computed language list and the resolved system code are sent with the rest of the
        // snapshot. The dialog then reads both back from the view model state, not from the locals
        // here.
        viewModel.onEvent(
            WorkspaceSettingsUiEvent.Open(
                profilePrefs = profilePrefs,
                actionShortcuts = actionShortcuts,
                activeBibleWindowId = activeBibleWindowId,
                automaticScreenOff = automaticScreenOff,
                availableUiLanguages = availableUiLanguages,
                effectiveSystemUiLanguageCode = effectiveSystemUiLanguageCode,
            ),
        )
    }
    // Commands are collected for as long as this view model lives. A replaced view model's
    // collector is cancelled along with the effect.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is WorkspaceSettingsUiCommand.PersistProfilePrefs -> onProfilePrefsChanged(command.content)
                is WorkspaceSettingsUiCommand.PersistActionShortcuts -> onActionShortcutsChanged(command.actionShortcuts)
                is WorkspaceSettingsUiCommand.PersistAutomaticScreenOff -> onAutomaticScreenOffChanged(command.automaticScreenOff)
                is WorkspaceSettingsUiCommand.OpenOverlay -> onOpenOverlay(command.overlay)
                // The restart is delegated to the dependencies; this host does nothing else before
                // or after it.
                WorkspaceSettingsUiCommand.RestartApp -> dependencies.restartAfterSettingsFlush()
                // Only this command closes the host. The screen's own dismiss request goes through
                // the view model first, as the DismissRequested event below.
                WorkspaceSettingsUiCommand.Dismiss -> onDismiss()
            }
        }
    }
    // Close is sent to each view model when it is replaced or the host leaves composition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(WorkspaceSettingsUiEvent.Close)
        }
    }
    // The effects above are still registered before this return, so the first Open can fill in the
    // state that later compositions render.
    val currentState = state ?: return
    val pendingLocalizationChange = currentState.pendingLocalizationLanguage
    if (pendingLocalizationChange != null) {
        // With a pending code of "uk", this is the matching option's display name. With a null
        // code, it is the system-language label built around the display name of the resolved
        // system code.
        val targetLanguageLabel = localizationChangeTargetLabel(
            pending = pendingLocalizationChange,
            availableUiLanguages = currentState.availableUiLanguages,
            effectiveSystemUiLanguageCode = currentState.effectiveSystemUiLanguageCode,
            displayLanguageCode = profilePrefs.appLocalizationLanguage(systemUiLanguageCode),
            languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        )
        // Tapping outside the dialog and pressing Cancel send the same event; only the restart
        // button confirms.
        AppAlertDialog(
            onDismissRequest = {
                viewModel.onEvent(WorkspaceSettingsUiEvent.DismissLocalizationLanguageChange)
            },
            confirmButton = {
                PrimaryActionButton(
                    onClick = { viewModel.onEvent(WorkspaceSettingsUiEvent.ConfirmLocalizationLanguageChange) },
                    text = { Text(stringResource(Res.string.action_restart_app)) },
                )
            },
            dismissButton = {
                SecondaryActionButton(
                    onClick = { viewModel.onEvent(WorkspaceSettingsUiEvent.DismissLocalizationLanguageChange) },
                    text = { Text(stringResource(Res.string.action_cancel)) },
                )
            },
            text = {
                Text(
                    text = stringResource(
                        Res.string.settings_confirm_localization_language_change,
                        targetLanguageLabel,
                    ),
                )
            },
        )
    }
    // The screen is composed even while the dialog is open, and the dialog is drawn over it. Every
    // screen interaction goes to the view model rather than to the caller.
    WorkspaceSettingsScreen(
        hostSize = hostSize,
        state = currentState,
        onEvent = viewModel::onEvent,
        onDismiss = { viewModel.onEvent(WorkspaceSettingsUiEvent.DismissRequested) },
    )
}

// A null language code means "follow the system language".
@Composable
private fun localizationChangeTargetLabel(
    pending: PendingLocalizationLanguage,
    availableUiLanguages: List<AppUiLanguageOption>,
    effectiveSystemUiLanguageCode: String,
    displayLanguageCode: String,
    languageDisplayNameProvider: LanguageDisplayNameProvider?,
): String =
    pending.languageCode?.let { code ->
        availableUiLanguages.firstOrNull { option ->
            option.code.equals(code, ignoreCase = true)
        }?.displayName ?: localizedLanguageName(
            languageCode = code,
            displayLanguageCode = displayLanguageCode,
            provider = languageDisplayNameProvider,
        )
    } ?: stringResource(
        Res.string.settings_system_language_labeled,
        availableUiLanguages.firstOrNull { option ->
            option.code.equals(effectiveSystemUiLanguageCode, ignoreCase = true)
        }?.displayName ?: localizedLanguageName(
            languageCode = effectiveSystemUiLanguageCode,
            displayLanguageCode = displayLanguageCode,
            provider = languageDisplayNameProvider,
        ),
    )
