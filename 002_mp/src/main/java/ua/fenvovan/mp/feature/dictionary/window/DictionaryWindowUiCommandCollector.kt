/*
 * Turns each command from a dictionary window's command flow into one call on the host actions,
 * the URI handler or a Compose state. Most branches pass the command's fields to the actions
 * object fixed at construction. The next-dictionary branch instead reads two State holders at the
 * moment the command arrives. Commands are handled one at a time, in the order they are emitted.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.dictionary.DictionaryLinkTapTracker

/**
 * Consumes dictionary window UI commands and dispatches them to the host actions.
 */
internal class DictionaryWindowUiCommandCollector(
    private val actions: DictionaryWindowHostActions,
    private val uriHandler: UriHandler,
    private val linkTapTracker: DictionaryLinkTapTracker,
    private val windowId: String,
    private val unsupportedHyperlinkMessage: MutableState<String?>,
    private val currentNextDictionaryAbbreviation: State<String?>,
    private val currentActions: State<DictionaryWindowHostActions>,
) : FlowCollector<DictionaryWindowUiCommand> {
    override suspend fun emit(command: DictionaryWindowUiCommand) {
        when (command) {
            is DictionaryWindowUiCommand.GoToReference -> {
                actions.onGoToReference(command.reference)
            }
            is DictionaryWindowUiCommand.OpenExternalUrl -> {
                uriHandler.openUri(command.url)
            }
            is DictionaryWindowUiCommand.ShowUnsupportedHyperlink -> {
                // This branch only writes the shared state; whatever observes
                // unsupportedHyperlinkMessage decides how the message is shown.
                unsupportedHyperlinkMessage.value = command.message
            }
            is DictionaryWindowUiCommand.OpenTopic -> {
                actions.onOpenTopic(command.topic, command.pushHistory)
            }
            is DictionaryWindowUiCommand.OpenDictionaryTopic -> {
                // The tap tracker is asked for this topic's anchor at dispatch time, and the
                // result is passed to the host together with the topic.
                actions.onOpenDictionaryTopic(
                    command.topic,
                    linkTapTracker.linkAnchor(command.topic),
                )
            }
            is DictionaryWindowUiCommand.OpenCommentaryArticle -> {
                actions.onOpenCommentaryArticle(command.moduleAbbreviation, command.reference)
            }
            is DictionaryWindowUiCommand.RequestClose -> {
                // The window id carried by the command is closed, whereas maximize below uses this
                // collector's own windowId.
                actions.onCloseRequested(command.windowId)
            }
            DictionaryWindowUiCommand.RequestNavigateBack -> {
                actions.onNavigateBack()
            }
            DictionaryWindowUiCommand.RequestNavigateForward -> {
                actions.onNavigateForward()
            }
            DictionaryWindowUiCommand.RequestMaximize -> {
                actions.onMaximizeRequested(windowId)
            }
            is DictionaryWindowUiCommand.OpenStrongNumberUsage -> {
                actions.onOpenStrongNumberUsage(command.strongTopic)
            }
            DictionaryWindowUiCommand.ToggleFavoriteTopic -> {
                actions.onToggleFavoriteTopic()
            }
            is DictionaryWindowUiCommand.OpenDictionariesSearch -> {
                actions.onOpenDictionariesSearch(command.initialQuery)
            }
            DictionaryWindowUiCommand.ToggleStrongLexiconMode -> {
                actions.onToggleStrongLexiconMode()
            }
            DictionaryWindowUiCommand.SetPreferredDictionary -> {
                actions.onSetPreferredDictionary()
            }
            DictionaryWindowUiCommand.GoToNextDictionary -> {
                // Both values are read when the command arrives rather than captured at
                // construction, so the newest abbreviation and actions are used. When the
                // abbreviation is null, the command does nothing.
                currentNextDictionaryAbbreviation.value?.let { abbreviation ->
                    currentActions.value.onModuleSelected(abbreviation)
                }
            }
        }
    }
}
