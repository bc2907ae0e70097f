/*
 * Bundles the workspace settings view-model supplier with ports for restarting the app, reading
 * the system locale and naming languages.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.workspace.settings.WorkspaceSettingsViewModel

data class WorkspaceSettingsFeatureDependencies(
    val viewModel: () -> WorkspaceSettingsViewModel,
    val appRestarter: AppRestarter,
    val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    val systemLocaleProvider: SystemLocaleProvider,
    val restartAfterSettingsFlush: () -> Unit,
)
