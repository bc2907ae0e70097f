/*
 * Exposes the dictionary window controller's Strong lexicon abbreviation loading as a suspend
 * function that returns the set the controller produces.
 */
package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.dictionary.WorkspaceDictionaryWindowController

internal class StrongLexiconAbbreviationsLoader(
    private val controller: WorkspaceDictionaryWindowController,
) : suspend () -> Set<String> {
    override suspend operator fun invoke(): Set<String> = controller.loadStrongLexiconAbbreviations()
}
