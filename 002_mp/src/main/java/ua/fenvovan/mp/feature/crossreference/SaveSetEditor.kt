/*
 * Saves the set editor: new sets are created with the resolved versification and passed to
 * addToShownInBibleText, while existing ones are updated and renamed in profile lists; success
 * closes the editor and refreshes.
 */
package ua.fenvovan.mp.feature.crossreference

import kotlinx.coroutines.flow.update

internal suspend fun UserDefinedCrossReferencesViewModel.saveSetEditor(editor: UserDefinedSetEditorState, abbr: String) {
    val ok: Boolean = if (editor.isNew) {
        val created = crossReferencesRepository.createUserDefined(abbr, editor.description, resolveCreateVersificationId())
        if (created) {
            addToShownInBibleText(abbr)
            persistCurrentAbbreviation(abbr)
        }
        created
    } else {
        // The existing set is found by the currently selected abbreviation; abbr is its new name
        // and may be the same.
        val old = stateFlow.value.selectedSetAbbreviation
        val updated = crossReferencesRepository.updateUserDefined(old, abbr, editor.description)
        if (updated) {
            renameInProfileLists(old, abbr)
            persistCurrentAbbreviation(abbr)
        }
        updated
    }
    // On failure the editor stays open and nothing is refreshed.
    if (ok) {
        stateFlow.update { it.copy(setEditor = null) }
        commandsChannel.send(UserDefinedCrossReferencesUiCommand.RefreshBibleWindows)
        refreshSetsAndList()
    }
}
