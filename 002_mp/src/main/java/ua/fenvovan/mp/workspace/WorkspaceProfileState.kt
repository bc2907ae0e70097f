/*
 * Holds one immutable snapshot of a workspace profile: a workspace arrangement and a Boolean flag
 * for each of landscape and portrait, the main menu tab's vertical position with the menu's
 * arrangement, the control-button arrangements for each window kind, and the list of workspace
 * windows. The class has no logic of its own, so anything that reads or changes a profile works on
 * these values directly.
 */
package ua.fenvovan.mp.workspace

import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceArrangement
import ua.fenvovan.mp.workspace.model.WorkspaceWindow

/**
 * As a data class it gets value-based equals and hashCode, so two states match only when all
 * thirteen properties match. Its vals cannot be reassigned, so a change is made with copy(), which
 * yields a new state. The windows list is a read-only List type, but that does not stop a caller
 * from mutating the list object it passed in.
 */
data class WorkspaceProfileState(
    val landscapeArrangement: WorkspaceArrangement,
    val portraitArrangement: WorkspaceArrangement,
    val landscapeFreeArrangement: Boolean,
    val portraitFreeArrangement: Boolean,
    val mainMenuTabYFraction: Float,
    val mainMenuArrangement: MainMenuArrangement,
    val bibleWindowControlButtonArrangement: BibleWindowControlButtonArrangement,
    val commentaryWindowControlButtonArrangement: CommentaryWindowControlButtonArrangement,
    val dictionaryWindowControlButtonArrangement: DictionaryWindowControlButtonArrangement,
    val noteWindowControlButtonArrangement: NoteWindowControlButtonArrangement,
    val noteFormattingControlButtonArrangement: NoteFormattingControlButtonArrangement,
    val bibleActionModeButtonArrangements: BibleActionModeButtonArrangements,
    val windows: List<WorkspaceWindow>,
)
