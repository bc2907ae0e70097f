/*
 * Shows the favorites screen for one kind of favorite and connects a view model from the feature
 * dependencies to the caller's callbacks. State flows from the view model into
 * FavoriteItemsScreen, and screen events flow back. Preferences come in as events and go out as
 * PersistPreferences commands, so the caller stores them.
 */
package ua.fenvovan.mp.feature.favorite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.di.FavoriteItemsFeatureDependencies
import ua.fenvovan.mp.domain.favorite.FavoriteCommentaryKey
import ua.fenvovan.mp.domain.favorite.FavoriteKind
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.title_favorite_commentaries
import ua.fenvovan.mp.shared.generated.resources.title_favorite_dictionary_topics

@Composable
fun FavoriteItemsHost(
    dependencies: FavoriteItemsFeatureDependencies,
    kind: FavoriteKind,
    hostSize: IntSize,
    profilePrefs: ProfilePrefs,
    onProfilePrefsChanged: (ProfilePrefs) -> Unit,
    onOpenDictionaryTopic: (moduleAbbreviation: String, topic: String) -> Unit,
    onOpenCommentary: (moduleAbbreviation: String, key: FavoriteCommentaryKey) -> Unit,
    onDismiss: () -> Unit,
) {
    // A new view model is built when the dependencies or the kind change, which also restarts the
    // effects keyed on it.
    val viewModel = remember(dependencies, kind) { dependencies.viewModel() }
    val state by viewModel.state.collectAsState()
    // The share subject follows the kind, so dictionary topics and commentaries are shared under
    // different titles.
    val shareSubject = when (kind) {
        FavoriteKind.DICTIONARY_TOPICS -> stringResource(Res.string.title_favorite_dictionary_topics)
        FavoriteKind.COMMENTARIES -> stringResource(Res.string.title_favorite_commentaries)
    }

    LaunchedEffect(kind) {
        viewModel.onEvent(FavoriteItemsUiEvent.Open(kind, profilePrefs))
    }
    // This also runs on first composition, so the view model gets the current preferences right
    // after Open, and again on each change.
    LaunchedEffect(profilePrefs) {
        viewModel.onEvent(FavoriteItemsUiEvent.ProfilePrefsChanged(profilePrefs))
    }
    LaunchedEffect(viewModel) {
        viewModel.commands.collect { command ->
            when (command) {
                FavoriteItemsUiCommand.Dismiss -> onDismiss()
                is FavoriteItemsUiCommand.PersistPreferences -> onProfilePrefsChanged(command.content)
                is FavoriteItemsUiCommand.OpenDictionaryTopic -> {
                    // Opening an item closes the host, with the caller navigating first.
                    onOpenDictionaryTopic(command.moduleAbbreviation, command.topic)
                    onDismiss()
                }
                is FavoriteItemsUiCommand.OpenCommentary -> {
                    onOpenCommentary(command.moduleAbbreviation, command.key)
                    onDismiss()
                }
                is FavoriteItemsUiCommand.ShareText -> dependencies.textShare.shareText(command.text, shareSubject)
            }
        }
    }
    // Clears each view model when it is replaced or when the host leaves composition.
    DisposableEffect(viewModel) {
        onDispose { viewModel.clear() }
    }

    FavoriteItemsScreen(
        hostSize = hostSize,
        state = state,
        onEvent = viewModel::onEvent,
    )
}
