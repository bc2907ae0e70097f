/*
 * Routes each command from a dictionary window's command flow to one side effect. Most commands
 * call a host action callback. External URLs go to the platform URI handler. An unsupported
 * hyperlink message is written into a Compose state that the caller owns and reads. As a
 * FlowCollector, emit can be called directly for a single command, and each call handles exactly
 * one command.
 */
package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import kotlinx.coroutines.flow.FlowCollector
import ua.fenvovan.mp.feature.dictionary.DictionaryLinkTapTracker

/**
 * windowId is the hosting window's id and is used only for maximize requests.
 * unsupportedHyperlinkMessage is owned by the caller, and each write replaces any message already
 * stored there.
 */
internal class DictionaryWindowCommandCollector(
    private val actions: DictionaryWindowHostActions,
    private val uriHandler: UriHandler,
    private val linkTapTracker: DictionaryLinkTapTracker,
    private val windowId: String,
    private val unsupportedHyperlinkMessage: MutableState<String?>,
) : FlowCollector<DictionaryWindowUiCommand> {

    override suspend fun emit(command: DictionaryWindowUiCommand) {
        // Each branch makes a single call and returns, so the order of the branches does not
        // affect the result.
        when (command) {
            is DictionaryWindowUiCommand.GoToReference ->
                actions.onGoToReference(command.reference)

            is DictionaryWindowUiCommand.OpenExternalUrl ->
                uriHandler.openUri(command.url)

            is DictionaryWindowUiCommand.ShowUnsupportedHyperlink ->
                unsupportedHyperlinkMessage.value = command.message

            is DictionaryWindowUiCommand.OpenTopic ->
                actions.onOpenTopic(command.topic, command.pushHistory)

            is DictionaryWindowUiCommand.OpenDictionaryTopic ->
                actions.onOpenDictionaryTopic(
                    command.topic,
                    linkTapTracker.linkAnchor(command.topic),
                )

            is DictionaryWindowUiCommand.OpenCommentaryArticle ->
                actions.onOpenCommentaryArticle(command.moduleAbbreviation, command.reference)

            is DictionaryWindowUiCommand.RequestClose ->
                actions.onCloseRequested(command.windowId)

            // Commands without data are matched here as singletons by equality, while the branches
            // using "is" read fields from the command instance.
            DictionaryWindowUiCommand.RequestNavigateBack ->
                actions.onNavigateBack()

            DictionaryWindowUiCommand.RequestNavigateForward ->
                actions.onNavigateForward()

            // Maximize uses the window id this collector was built with, whereas RequestClose
            // passes the id carried by the command itself.
            DictionaryWindowUiCommand.RequestMaximize ->
                actions.onMaximizeRequested(windowId)

            is DictionaryWindowUiCommand.OpenStrongNumberUsage ->
                actions.onOpenStrongNumberUsage(command.strongTopic)

            // These commands carry no arguments, so the host actions decide what they apply to.
            DictionaryWindowUiCommand.ToggleFavoriteTopic ->
                actions.onToggleFavoriteTopic()

            is DictionaryWindowUiCommand.OpenDictionariesSearch ->
                actions.onOpenDictionariesSearch(command.initialQuery)

            DictionaryWindowUiCommand.ToggleStrongLexiconMode ->
                actions.onToggleStrongLexiconMode()

            DictionaryWindowUiCommand.SetPreferredDictionary ->
                actions.onSetPreferredDictionary()

            // This collector has no next-dictionary state; DictionaryWindowUiCommandCollector
            // handles this command.
            DictionaryWindowUiCommand.GoToNextDictionary -> Unit
        }
    }
}
