/*
 * Hosts the commentary-for-verse feature in Compose. It gets a view model from the dependencies
 * and feeds it the request, profile prefs and appearance as events. It then draws one of three
 * views, chosen by the state's modulesPicker. Commands from the view model go back out through the
 * caller's callbacks, the text-share dependency, the URI handler or a local dialog state. The view
 * model is sent Close when it is replaced or when the host leaves composition.
 */
package ua.fenvovan.mp.feature.commentary

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.style.LocalAppearanceStyle
import ua.fenvovan.mp.common.ui.style.LocalWorkspaceAppearanceMode
import ua.fenvovan.mp.di.CommentaryForVerseFeatureDependencies
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.AppearanceMode
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetForComparisonHost
import ua.fenvovan.mp.feature.bible.comparison.BibleModuleSetSelectionPurpose
import ua.fenvovan.mp.feature.bible.comparison.ComparisonModulesPicker
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.commentaries_for_verse_share_subject
import ua.fenvovan.mp.shared.generated.resources.common_ok

@Composable
fun CommentaryForVerseHost(
    dependencies: CommentaryForVerseFeatureDependencies,
    hostSize: IntSize,
    request: CommentaryForVerseRequest,
    profilePrefs: ProfilePrefs,
    contentScalePercentage: Int,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onGoToReference: (BibleReference) -> Unit,
    onDismiss: () -> Unit,
    onOpenInCommentaryWindow: (moduleAbbreviation: String, reference: BibleReference) -> Unit = { _, _ -> },
    onOpenDictionaryTopic: (String) -> Unit = {},
) {
    // Keyed on dependencies, so recomposition reuses the same view model, and a new one is created
    // only when a different dependencies instance arrives.
    val viewModel = remember(dependencies) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    val appearanceStyle = LocalAppearanceStyle.current
    val useNightMode = LocalWorkspaceAppearanceMode.current == AppearanceMode.NIGHT
    val shareSubject = stringResource(Res.string.commentaries_for_verse_share_subject)
    val uriHandler = LocalUriHandler.current
    // Text of the unsupported-hyperlink dialog, where null means no dialog. The
    // ShowUnsupportedHyperlink command sets it, and both the OK button and the dismiss request
    // clear it.
    var unsupportedHyperlinkMessage by remember { mutableStateOf<String?>(null) }
    // Kept in the host rather than in the picker, so the footnote choice survives switching
    // between the ALL_MODULES and MODULE_SETS pickers and back. It starts as false on each fresh
    // composition.
    var pickerIncludeFootnotes by remember { mutableStateOf(false) }

    // The subject is resolved from resources here and handed to the view model. It is sent again
    // only if the resolved string changes.
    LaunchedEffect(shareSubject) {
        viewModel.setShareSubject(shareSubject)
    }

    // Open is sent again whenever any of the four keys changes. For example, switching to night
    // mode or passing a new request restarts this effect, which reopens with the current values of
    // all four.
    LaunchedEffect(request, profilePrefs, appearanceStyle, useNightMode) {
        viewModel.onEvent(
            CommentaryForVerseUiEvent.Open(
                request = request,
                profilePrefs = profilePrefs,
                appearanceStyle = appearanceStyle,
                useNightMode = useNightMode,
            ),
        )
    }

    // This runs on first composition and whenever the style or night mode changes. The Open effect
    // above also fires for those same changes.
    LaunchedEffect(appearanceStyle, useNightMode) {
        viewModel.bindAppearanceStyle(appearanceStyle, useNightMode)
    }

    // A prefs change also restarts the Open effect above, so the view model receives both an Open
    // and a ProfilePrefsChanged event.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(CommentaryForVerseUiEvent.ProfilePrefsChanged(profilePrefs))
    }

    // Collection lives as long as this view model and restarts for a new one. Each command type
    // goes to exactly one destination.
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                is CommentaryForVerseUiCommand.GoToReference -> onGoToReference(command.reference)
                is CommentaryForVerseUiCommand.ShareText -> dependencies.textShare.shareText(command.text, command.subject)
                is CommentaryForVerseUiCommand.UpdateProfileContent -> onProfilePrefsChanged(command.content)
                is CommentaryForVerseUiCommand.OpenExternalUrl -> uriHandler.openUri(command.url)
                is CommentaryForVerseUiCommand.ShowUnsupportedHyperlink -> unsupportedHyperlinkMessage = command.message
                is CommentaryForVerseUiCommand.OpenInCommentaryWindow ->
                    onOpenInCommentaryWindow(command.moduleAbbreviation, command.reference)
                is CommentaryForVerseUiCommand.OpenDictionaryTopic -> onOpenDictionaryTopic(command.topic)
            }
        }
    }

    // Keyed on the view model, so Close is sent to each view model when it is replaced or when
    // the host leaves composition, and never on plain recomposition.
    DisposableEffect(viewModel) {
        onDispose {
            viewModel.onEvent(CommentaryForVerseUiEvent.Close)
        }
    }

    // The picker value in the state selects the view. Only NONE shows the commentary screen
    // itself.
    when (state.modulesPicker) {
        ComparisonModulesPicker.ALL_MODULES -> {
            // The footnote flag reported by the picker on confirmation is forwarded in the event.
            // The local flag only tracks the toggle while the picker is open.
            CommentaryModulesForVerseHost(
                dependencies = dependencies.commentaryModulesForVerse,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                includeFootnoteModules = pickerIncludeFootnotes,
                onIncludeFootnoteModulesChanged = { pickerIncludeFootnotes = it },
                onProfilePrefsChanged = onProfilePrefsChanged,
                onSwitchToModuleSets = {
                    viewModel.onEvent(CommentaryForVerseUiEvent.ModulesPickerChanged(ComparisonModulesPicker.MODULE_SETS))
                },
                onConfirmed = { includeFootnoteModules ->
                    viewModel.onEvent(
                        CommentaryForVerseUiEvent.ModulesSelectionConfirmed(
                            includeFootnoteModules = includeFootnoteModules,
                        ),
                    )
                },
                onCancelled = {
                    viewModel.onEvent(CommentaryForVerseUiEvent.ModulesPickerDismissed)
                },
            )
        }
        ComparisonModulesPicker.MODULE_SETS -> {
            // Picking a set sends ModulesPickerConfirmed with no arguments. Dismissing either
            // picker sends the same ModulesPickerDismissed event.
            BibleModuleSetForComparisonHost(
                dependencies = dependencies.bibleModuleSetForComparison,
                hostSize = hostSize,
                profilePrefs = profilePrefs,
                onProfilePrefsChanged = onProfilePrefsChanged,
                onSetSelected = {
                    viewModel.onEvent(CommentaryForVerseUiEvent.ModulesPickerConfirmed)
                },
                onSwitchToAllModules = {
                    viewModel.onEvent(CommentaryForVerseUiEvent.ModulesPickerChanged(ComparisonModulesPicker.ALL_MODULES))
                },
                onDismiss = {
                    viewModel.onEvent(CommentaryForVerseUiEvent.ModulesPickerDismissed)
                },
                purpose = BibleModuleSetSelectionPurpose.COMMENTARIES_FOR_VERSE,
            )
        }
        ComparisonModulesPicker.NONE -> {
            CommentaryForVerseScreen(
                hostSize = hostSize,
                state = state,
                contentScalePercentage = contentScalePercentage,
                onEvent = viewModel::onEvent,
                onDismiss = onDismiss,
            )

            // The dialog is drawn only in the NONE branch. A message set while a picker is showing
            // stays pending and appears once the picker returns to NONE.
            unsupportedHyperlinkMessage?.let { message ->
                AppAlertDialog(
                    onDismissRequest = { unsupportedHyperlinkMessage = null },
                    confirmButton = {
                        TextButton(onClick = { unsupportedHyperlinkMessage = null }) {
                            Text(stringResource(Res.string.common_ok))
                        }
                    },
                    text = {
                        Text(message)
                    },
                )
            }
        }
    }
}
