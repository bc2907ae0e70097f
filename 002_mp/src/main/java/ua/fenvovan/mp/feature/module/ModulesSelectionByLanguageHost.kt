/*
 * Hosts the language-based module selection screen by getting a view model, sending it the
 * caller's title, modules, excluded abbreviations and loading flag, and drawing its state.
 * Commands from the view model become the onConfirm and onCancel callbacks, and a Close event is
 * sent when the host leaves composition.
 */
package ua.fenvovan.mp.feature.module

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.di.ModulesSelectionByLanguageFeatureDependencies
import ua.fenvovan.mp.domain.module.InstalledModule

@Composable
fun ModulesSelectionByLanguageHost(
    dependencies: ModulesSelectionByLanguageFeatureDependencies,
    hostSize: IntSize,
    title: String,
    modules: List<InstalledModule>,
    displayLanguageCode: String,
    initiallyExcludedAbbreviations: Set<String>,
    loading: Boolean = false,
    headerActions: @Composable () -> Unit = {},
    listHeaderContent: @Composable () -> Unit = {},
    moduleSupportingContent: @Composable (InstalledModule, Boolean) -> Unit = { _, _ -> },
    viewModel: ModulesSelectionByLanguageViewModel? = null,
    onConfirm: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // Uses the caller's view model if one is given, otherwise builds one from dependencies; the
    // instance survives recomposition and is replaced only when one of these keys changes.
    val ownViewModel = remember(dependencies, viewModel) {
        viewModel ?: dependencies.viewModel()
    }
    val state by ownViewModel.state.collectAsState()

    // Runs again and sends a fresh Open whenever any of these four inputs changes;
    // displayLanguageCode is not a key because it goes straight to the screen.
    LaunchedEffect(title, modules, initiallyExcludedAbbreviations, loading) {
        ownViewModel.onEvent(
            ModulesSelectionByLanguageUiEvent.Open(
                title = title,
                modules = modules,
                initiallyExcludedAbbreviations = initiallyExcludedAbbreviations,
                loading = loading,
            ),
        )
    }
    LaunchedEffect(ownViewModel) {
        // Collection lasts as long as this view model instance stays the same.
        ownViewModel.commands.collect { command ->
            when (command) {
                is ModulesSelectionByLanguageUiCommand.Confirmed -> onConfirm(command.excludedAbbreviations)
                ModulesSelectionByLanguageUiCommand.Dismissed -> onCancel()
            }
        }
    }
    // Keyed on Unit, so Close is sent once, when the host leaves composition, and not on
    // recomposition or input changes.
    DisposableEffect(Unit) {
        onDispose {
            ownViewModel.onEvent(ModulesSelectionByLanguageUiEvent.Close)
        }
    }

    // onDismiss calls onCancel directly without going through the view model, while every other
    // screen event goes to onEvent.
    ModulesSelectionByLanguageScreen(
        hostSize = hostSize,
        state = state,
        displayLanguageCode = displayLanguageCode,
        languageDisplayNameProvider = dependencies.languageDisplayNameProvider,
        headerActions = headerActions,
        listHeaderContent = listHeaderContent,
        moduleSupportingContent = moduleSupportingContent,
        onEvent = ownViewModel::onEvent,
        onDismiss = onCancel,
    )
}
