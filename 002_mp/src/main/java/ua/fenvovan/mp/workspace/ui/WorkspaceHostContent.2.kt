package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.LocalLifecycleOwner

import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.Material1Defaults
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.module.download.ModulePendingOperationStage
import ua.fenvovan.mp.domain.profile.AutomaticScreenOff
import ua.fenvovan.mp.domain.profile.ScreenOrientationLock
import ua.fenvovan.mp.domain.profile.bible.FindInBibleBookPanelRelativePosition
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthChange
import ua.fenvovan.mp.feature.bible.rendering.LocalWideWindowTextContentMaxWidthDp
import ua.fenvovan.mp.feature.bible.window.BackgroundScrollCommit
import ua.fenvovan.mp.feature.bible.window.BibleShownFragmentRange
import ua.fenvovan.mp.feature.bible.window.LocalBackgroundScrollCommitRegistrar
import ua.fenvovan.mp.feature.bible.window.LocalBibleShownFragmentRangeQuery
import ua.fenvovan.mp.feature.bible.window.LocalBibleShownFragmentRangeRegistrar
import ua.fenvovan.mp.feature.bible.window.LocalFindInBibleBookPanelPosition
import ua.fenvovan.mp.feature.bible.window.LocalFindInBibleBookPanelPositionChange
import ua.fenvovan.mp.feature.modulehtml.LocalModuleHtmlFullScreenController
import ua.fenvovan.mp.feature.modulehtml.LocalShowFullScreenNormalizationButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_startup_installing_module
import ua.fenvovan.mp.shared.generated.resources.app_startup_removing_module
import ua.fenvovan.mp.shared.generated.resources.troubleshoot_email_subject
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.model.shownWindows

/**
 * Workspace host content: shows the startup splash (or the startup recovery dialog)
 * until the profile is loaded, then the main workspace with its composition locals.
 */
@Composable
internal fun WorkspaceHostContent(
    viewModel: WorkspaceViewModel,
    dependencies: WorkspaceScreenDependencies,
    stateDelegate: State<WorkspaceViewModel.WorkspaceUiState>,
) {
    val troubleshootEmailSubject = stringResource(Res.string.troubleshoot_email_subject)
    // Keyed on the subject string too, so the dispatcher is rebuilt when the localized subject
    // changes and never keeps a stale one.
    val onEvent = remember(viewModel, troubleshootEmailSubject) {
        viewModel.workspaceEventDispatcher(
            troubleshootEmailSubject = troubleshootEmailSubject,
        )
    }
    // Null when no module install or removal is pending. The splash then shows no operation line.
    val startupOperationText = workspaceState(stateDelegate).pendingModuleOperationProgress?.let { progress ->
        val operationLabelResource = when (progress.stage) {
            ModulePendingOperationStage.INSTALLING -> Res.string.app_startup_installing_module
            ModulePendingOperationStage.DELETING -> Res.string.app_startup_removing_module
        }
        stringResource(operationLabelResource, progress.abbreviation)
    }
    val dictionaryLookupIndexingCoordinator = dependencies.dictionaryLookupIndexingCoordinator

    // All effects sit above the early returns below, so they stay in composition across the switch
    // from splash to main content. Moving one below a return would cancel it while the splash is
    // shown.
    LaunchedEffect(viewModel) {
        observeWorkspaceViewModel(viewModel)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(viewModel, lifecycleOwner) {
        observeWorkspaceAppLifecycle(lifecycleOwner, viewModel)
    }
    // Restarts whenever either flag changes. The called function receives both current values and
    // decides whether indexing may start.
    LaunchedEffect(
        workspaceState(stateDelegate).profileLoaded,
        workspaceState(stateDelegate).startupBibleWindowInitialLoadResolved,
    ) {
        startDailyDictionaryDefaultIndexing(
            profileLoaded = workspaceState(stateDelegate).profileLoaded,
            startupBibleWindowInitialLoadResolved = workspaceState(stateDelegate).startupBibleWindowInitialLoadResolved,
            dictionaryLookupIndexingCoordinator = dictionaryLookupIndexingCoordinator,
        )
    }
    // The key is the ordered list of shown window ids, so a reorder also reruns the effect. The
    // controller receives the same ids as a set.
    LaunchedEffect(shownWindows(workspaceState(stateDelegate).windows).map { window -> window.id }) {
        dependencies.moduleHtmlFullScreenController.clearTransientStateForWindows(
            shownWindows(workspaceState(stateDelegate).windows).map { window -> window.id }.toSet(),
        )
    }
    // Before the device state is available, the system orientation is used.
    ApplyScreenOrientationLock(
        screenOrientationLock = workspaceState(stateDelegate).deviceAppState?.screenOrientationLock
            ?: ScreenOrientationLock.SYSTEM,
    )
    ApplyAutomaticScreenOff(
        automaticScreenOff = workspaceState(stateDelegate).deviceAppState?.automaticScreenOff
            ?: AutomaticScreenOff.DEFAULT,
    )

    // Until the profile is loaded, only the splash or the recovery dialog is composed. The main
    // workspace and its locals are not.
    if (!workspaceState(stateDelegate).profileLoaded) {
        val effectiveAppearanceStyle = resolvedAppearanceStyle(workspaceState(stateDelegate))
        val density = LocalDensity.current
        // Rebuilt when density changes, so recorded splash sizes are interpreted with the current
        // density.
        val onSplashSizeChanged = remember(viewModel, density) {
            viewModel.recordStartupSplashSize(density)
        }
        // With no resolved appearance style, a plain placeholder background is drawn. The recovery
        // dialog then falls back to the default Material1 style.
        if (effectiveAppearanceStyle == null) {
            val splashBackgroundColor = viewModel.startupSplashPlaceholderBackgroundArgb.toComposeColorFromArgb()
            SyncWorkspaceSystemBarAppearance(
                backgroundColor = splashBackgroundColor,
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(splashBackgroundColor)
                    .onSizeChanged(onSplashSizeChanged),
                contentAlignment = Alignment.TopStart,
            ) {
                SplashStatusBarScrim()
                if (workspaceState(stateDelegate).showStartupRecoveryDialog) {
                    WorkspaceAppearanceTheme(
                        appearanceStyle = Material1Defaults.appearanceStyle(),
                        appearanceMode = workspaceState(stateDelegate).appearanceMode,
                    ) {
                        StartupRecoveryContent(
                            dependencies = dependencies,
                            viewModel = viewModel,
                            startupRecoverySession = workspaceState(stateDelegate).home.startupRecoverySession,
                            startupRecoveryError = workspaceState(stateDelegate).home.startupRecoveryError,
                        )
                    }
                }
            }
            // Ends this pass here, so the themed splash below is never composed without a style.
            return
        }
        WorkspaceAppearanceTheme(
            appearanceStyle = effectiveAppearanceStyle,
            appearanceMode = workspaceState(stateDelegate).appearanceMode,
        ) {
            StartupSplashContent(
                dependencies = dependencies,
                startupOperationText = startupOperationText,
                onEvent = onEvent,
                onSplashSizeChanged = onSplashSizeChanged,
                startupBibleTextPlaceholderText = viewModel.startupBibleTextPlaceholderText,
                showStartupRecoveryDialog = workspaceState(stateDelegate).showStartupRecoveryDialog,
                startupRecoverySession = workspaceState(stateDelegate).home.startupRecoverySession,
                startupRecoveryError = workspaceState(stateDelegate).home.startupRecoveryError,
            )
        }
        return
    }

    // A loaded profile without a session renders nothing rather than the main content.
    val session = workspaceState(stateDelegate).profileSession ?: return
    val effectiveAppearanceStyle = resolvedAppearanceStyle(workspaceState(stateDelegate))
        ?: Material1Defaults.appearanceStyle()
    // The lambdas handed to composition locals are remembered so each local keeps the same value
    // across recompositions. A fresh lambda each pass would invalidate every reader.
    val onPersistWideWindowTextContentMaxWidthDp = remember(viewModel) {
        val onPersistWideWindowTextContentMaxWidthDp: (Int) -> Unit = { maxContentWidthDp ->
            viewModel.persistWideWindowTextContentMaxWidthDp(maxContentWidthDp)
        }
        onPersistWideWindowTextContentMaxWidthDp
    }
    // Keyed on onEvent, which itself only changes with the view model or the email subject.
    val onPersistFindInBibleBookPanelPosition = remember(onEvent) {
        val onPersistFindInBibleBookPanelPosition: (FindInBibleBookPanelRelativePosition) -> Unit = { position ->
            onEvent(
                workspaceEvent(
                    findInBibleBookPanelPosition = position,
                ),
            )
        }
        onPersistFindInBibleBookPanelPosition
    }
    // Keyed on the commentary windows object, so the registrar and query always target the current
    // instance.
    val backgroundBibleShownFragmentRangeRegistrar = remember(viewModel.commentaryWindows) {
        val backgroundBibleShownFragmentRangeRegistrar: (String, BibleShownFragmentRange?) -> Unit = { windowId, range ->
            viewModel.commentaryWindows.onBackgroundBibleShownFragmentRangeChanged(
                windowId = windowId,
                shownFragmentRange = range,
            )
        }
        backgroundBibleShownFragmentRangeRegistrar
    }
    val backgroundBibleShownFragmentRangeQuery = remember(viewModel.commentaryWindows) {
        val backgroundBibleShownFragmentRangeQuery: (String?) -> BibleShownFragmentRange? = { excludeWindowId ->
            viewModel.commentaryWindows.currentBackgroundBibleShownFragmentRange(
                excludeWindowId = excludeWindowId,
            )
        }
        backgroundBibleShownFragmentRangeQuery
    }
    CompositionLocalProvider(
        LocalBackgroundScrollCommitRegistrar provides remember(viewModel) {
            // A null commit is stored as given. It replaces any previously registered commit.
            val registrar: (BackgroundScrollCommit?) -> Unit = { commit ->
                viewModel.backgroundScrollCommit = commit
            }
            registrar
        },
        LocalBibleShownFragmentRangeRegistrar provides backgroundBibleShownFragmentRangeRegistrar,
        LocalBibleShownFragmentRangeQuery provides backgroundBibleShownFragmentRangeQuery,
        LocalWideWindowTextContentMaxWidthDp provides workspaceState(stateDelegate).deviceAppState?.wideWindowTextContentMaxWidthDp,
        LocalWideWindowTextContentMaxWidthChange provides onPersistWideWindowTextContentMaxWidthDp,
        LocalFindInBibleBookPanelPosition provides workspaceState(stateDelegate).deviceAppState?.findInBibleBookPanelPosition,
        LocalFindInBibleBookPanelPositionChange provides onPersistFindInBibleBookPanelPosition,
        LocalModuleHtmlFullScreenController provides dependencies.moduleHtmlFullScreenController,
        LocalShowFullScreenNormalizationButton provides session.profile.prefs.workspace.showMaximizedBibleNormalizationButton,
    ) {
        // The State itself is passed rather than its current value, so appearance mode is read
        // further down and only those readers recompose when it changes.
        WorkspaceHostMainContent(
            effectiveAppearanceStyle = effectiveAppearanceStyle,
            appearanceModeState = stateDelegate,
            dependencies = dependencies,
            onEvent = onEvent,
            session = session,
            viewModel = viewModel,
        )
    }
}
