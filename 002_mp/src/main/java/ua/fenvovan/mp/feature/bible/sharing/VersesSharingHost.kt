/*
 * Hosts the verses-sharing dialog in Compose. It gets a view model from the dependencies and opens
 * it with the current mode, context, preferences and localized default set names. It then passes
 * the commands the view model emits to the caller's callbacks. The screen is drawn from the view
 * model's state once that exists, and leaving composition sends a close event.
 */
package ua.fenvovan.mp.feature.bible.sharing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.VersesSharingFeatureDependencies
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingDefaultSetNames
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_name_main
import ua.fenvovan.mp.shared.generated.resources.verses_sharing_set_name_text_only

@Composable
fun VersesSharingHost(
    dependencies: VersesSharingFeatureDependencies,
    hostSize: IntSize,
    mode: VersesSharingDialogMode,
    context: VersesSharingDialogContext,
    windowState: BibleWindowState,
    preferences: VersesSharingPreferences,
    expandedGroups: Set<VersesSharingSettingsGroup>,
    moduleAbbreviationOptions: List<String>,
    onPreferencesChanged: (VersesSharingPreferences, List<VersesSharingSettingsGroup>, VersesSharingAction) -> Unit,
    onPrimaryAction: (VersesSharingPreferences, VersesSharingDialogMode) -> Unit,
    onReportDefect: () -> Unit = {},
    onDismiss: () -> Unit,
    previewTextProvider: ((VersesSharingSettings) -> String)? = null,
) {
    // Keyed on the dependencies instance, so a new view model is made only when that instance
    // changes and recompositions reuse the same one.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    val defaultSetNames = versesSharingDefaultSetNames()

    // Open is re-sent only when mode or context changes; a new preferences or expandedGroups value
    // on its own does not reach the view model here.
    LaunchedEffect(mode, context) {
        viewModel.onEvent(
            VersesSharingUiEvent.Open(
                mode = mode,
                context = context,
                preferences = preferences,
                expandedGroups = expandedGroups,
                defaultSetNames = defaultSetNames,
            )
        )
    }

    LaunchedEffect(viewModel) {
        // The effect restarts only if the view model changes, so the callback lambdas it calls are
        // the ones captured when collection began.
        viewModel.commands.collect { command ->
            when (command) {
                is VersesSharingUiCommand.PreferencesChanged -> onPreferencesChanged(
                    command.preferences,
                    command.expandedGroups,
                    command.action,
                )

                is VersesSharingUiCommand.PrimaryAction -> onPrimaryAction(command.preferences, command.mode)
                VersesSharingUiCommand.ReportDefect -> onReportDefect()
            }
        }
    }

    // Keyed on Unit, so Close is sent once, when the host leaves composition, not when mode or
    // context changes.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.onEvent(VersesSharingUiEvent.Close)
        }
    }

    // Nothing is shown until the view model has produced a state.
    val currentState = state ?: return
    VersesSharingScreen(
        hostSize = hostSize,
        state = currentState,
        windowState = windowState,
        moduleAbbreviationOptions = moduleAbbreviationOptions,
        onEvent = viewModel::onEvent,
        onDismiss = onDismiss,
        previewTextProvider = previewTextProvider,
    )
}

/**
 * Resolves both names from string resources during composition, so they follow the current locale
 * each time Open is sent.
 */
@Composable
fun versesSharingDefaultSetNames(): VersesSharingDefaultSetNames =
    VersesSharingDefaultSetNames(
        main = stringResource(Res.string.verses_sharing_set_name_main),
        textOnly = stringResource(Res.string.verses_sharing_set_name_text_only),
    )
