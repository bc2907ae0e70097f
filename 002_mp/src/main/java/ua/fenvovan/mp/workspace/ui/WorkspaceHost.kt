/*
 * Hosts the workspace screen and its theming. WorkspaceHost collects the view model's state and
 * picks the UI language from the profile session, the view model's cached startup language and
 * StartupWindowBackgroundCache. It then provides that locale and the long-touch tip flag before
 * handing the live State to WorkspaceHostContent. The other composables supply a status-bar scrim,
 * a startup recovery overlay stacked by z-index, and an appearance theme that maps a style and
 * mode onto MaterialTheme.
 */
package ua.fenvovan.mp.workspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import ua.fenvovan.mp.common.ui.control.LocalTipOnLongTouch
import ua.fenvovan.mp.common.ui.locale.ProvideAppLocalizationLocale
import ua.fenvovan.mp.common.ui.style.ProvideInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.common.ui.style.resolvesToNight
import ua.fenvovan.mp.common.ui.style.toMaterial3ColorScheme
import ua.fenvovan.mp.di.WorkspaceScreenDependencies
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.style.AppearanceStyle
import ua.fenvovan.mp.feature.troubleshoot.StartupRecoveryHost
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.StartupWindowBackgroundCache

/**
 * Passes the state's active style through as is, so the result is null whenever the state holds no
 * active style.
 */
internal fun resolvedAppearanceStyle(state: WorkspaceViewModel.WorkspaceUiState): AppearanceStyle? =
    state.activeAppearanceStyle

// Reads the collected workspace state held by the host.
internal fun State<WorkspaceViewModel.WorkspaceUiState>.currentWorkspaceState(): WorkspaceViewModel.WorkspaceUiState =
    value

// Black band drawn over the status bar area.
@Composable
internal fun BoxScope.SplashStatusBarScrim() {
    Box(
        Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .windowInsetsTopHeight(WindowInsets.statusBars)
            .zIndex(UiDimensions.systemAreaOverlayZIndex)
            .background(Color.Black),
    )
}

/**
 * Wraps the workspace content in locale and tip providers that are rebuilt from the view model
 * state on every recomposition.
 */
@Composable
fun WorkspaceHost(
    viewModel: WorkspaceViewModel,
    dependencies: WorkspaceScreenDependencies,
) {
    // Keeps the State object as well as the delegated value, so the whole State can be handed to
    // WorkspaceHostContent rather than a snapshot.
    val stateDelegate = viewModel.state.collectAsState()
    val state by stateDelegate
    // Profile language is null if the session, profile or prefs is missing, and the cached startup
    // language from the view model is supplied alongside it.
    val localization = StartupWindowBackgroundCache.uiLanguageForComposition(
        hasProfileSession = state.profileSession != null,
        profileLocalizationLanguage = state.profileSession?.profile?.prefs?.localizationLanguage,
        cachedLanguage = viewModel.cachedStartupLocalizationLanguage,
    )
    ProvideAppLocalizationLocale(customLocaleStorageCode = localization) {
        // A missing deviceAppState turns long-touch tips off.
        CompositionLocalProvider(
            LocalTipOnLongTouch provides (state.deviceAppState?.tipOnLongTouch ?: false),
        ) {
            WorkspaceHostContent(
                viewModel = viewModel,
                dependencies = dependencies,
                stateDelegate = stateDelegate,
            )
        }
    }
}

@Composable
internal fun WorkspaceStartupRecoveryOverlay(
    dependencies: WorkspaceScreenDependencies,
    hostSize: IntSize,
    onClearCache: () -> Unit,
    onResetWindows: () -> Unit,
    onReset: () -> Unit,
    onCancel: () -> Unit,
) {
    // Fills the host and is raised to startupRecoveryOverlayZIndex so the recovery UI stacks above
    // sibling layers.
    Box(Modifier.fillMaxSize().zIndex(UiDimensions.startupRecoveryOverlayZIndex)) {
        StartupRecoveryHost(
            dependencies = dependencies.troubleshoot,
            hostSize = hostSize,
            onClearCache = onClearCache,
            onResetWindows = onResetWindows,
            onReset = onReset,
            onCancel = onCancel,
        )
    }
}

@Composable
internal fun WorkspaceAppearanceTheme(
    appearanceStyle: AppearanceStyle,
    appearanceMode: AppearanceMode,
    content: @Composable () -> Unit,
) {
    // Decides whether toMaterial3ColorScheme builds the night or day scheme from the style's
    // colors.
    val useNightMode = appearanceMode.resolvesToNight()
    CompositionLocalProvider(
        LocalAppearanceStyle provides appearanceStyle,
        LocalWorkspaceAppearanceMode provides appearanceMode,
    ) {
        // Sits inside the style and mode providers, so anything it reads from those locals sees
        // the values set here.
        ProvideInterfaceStyleColors {
            MaterialTheme(
                colorScheme = appearanceStyle.interfaceAppearance.colors.toMaterial3ColorScheme(useNightMode),
                content = content,
            )
        }
    }
}
