package ua.fenvovan.mp.feature.bookset

import ua.fenvovan.mp.domain.bookset.BookSetSelection

/** Commands emitted to the screen for transient side effects (dismissing the dialog; opening a sub-management dialog). */
sealed interface BookSetSelectorUiCommand {
    /** Final selection ready to apply upstream (a preset, a custom set, or a confirmed individual selection). */
    data class SelectionChosen(val selection: BookSetSelection) : BookSetSelectorUiCommand

    /**
     * These carry no selection; only SelectionChosen hands a selection upstream.
     */
    data object OpenCustomBookSets : BookSetSelectorUiCommand
    data object OpenIndividualBooks : BookSetSelectorUiCommand
    data object Dismiss : BookSetSelectorUiCommand
}
