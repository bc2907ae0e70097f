/*
 * Turns a tapped hyperlink href into one UI command for the dictionary window and sends it on the
 * view model's command channel. Dictionary links first ask the loader whether the current module
 * has the topic, and that answer decides which command is built.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.hyperlink.HtmlContentHyperlinkAction
import ua.fenvovan.mp.domain.hyperlink.resolveHtmlContentHyperlinkAction

internal suspend fun DictionaryWindowViewModel.handleHyperlink(
    href: String,
    moduleAbbreviation: String,
) {
    // Unsupported hrefs still map to a command, so the when expression below always yields
    // something to send.
    val action = resolveHtmlContentHyperlinkAction(href)
    val command =
        when (action) {
            is HtmlContentHyperlinkAction.NavigateBible ->
                DictionaryWindowUiCommand.GoToReference(action.reference)

            is HtmlContentHyperlinkAction.OpenCommentary ->
                DictionaryWindowUiCommand.OpenCommentaryArticle(
                    moduleAbbreviation = action.moduleAbbreviation.orEmpty(),
                    reference = action.reference,
                )

            // Topics present in the current module open in place; others go to the dictionary lookup.
            is HtmlContentHyperlinkAction.OpenDictionary ->
                if (
                    loader.hasTopic(
                        moduleAbbreviation = moduleAbbreviation,
                        topic = action.topic,
                    )
                ) {
                    DictionaryWindowUiCommand.OpenTopic(
                        action.topic,
                        true,
                    )
                } else {
                    // Reached when hasTopic returns false for the module passed in as
                    // moduleAbbreviation.
                    DictionaryWindowUiCommand.OpenDictionaryTopic(action.topic)
                }

            is HtmlContentHyperlinkAction.OpenStrongNumberUsage ->
                DictionaryWindowUiCommand.OpenStrongNumberUsage(action.strongNumber)

            is HtmlContentHyperlinkAction.OpenExternal ->
                DictionaryWindowUiCommand.OpenExternalUrl(action.url)

            is HtmlContentHyperlinkAction.Unsupported ->
                DictionaryWindowUiCommand.ShowUnsupportedHyperlink("This hyperlink is not supported.")
        }
    // Exactly one command is sent per call, and send may suspend the caller until the channel
    // accepts it.
    commandsChannel.send(command)
}
