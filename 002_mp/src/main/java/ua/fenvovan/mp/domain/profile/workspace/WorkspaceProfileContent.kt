/*
 * Immutable value holding workspace-level profile settings: the primary Bible module abbreviation,
 * the versification mode and optional id, several display and exit-confirmation flags, the
 * control-panel preferences, and the button arrangements for the main menu, dashboard, each window
 * kind, note formatting and Bible action mode. Since it is a data class, changes are made through
 * copy, and equality compares every field. The companion's default is taken from the shared
 * ProfilePrefsDefaults, not defined here.
 */
package ua.fenvovan.mp.domain.profile.workspace

import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.profile.ProfilePrefsDefaults
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement

/**
 * Shell chrome and control-bar arrangements (**`workspace/`**).
 */
data class WorkspaceProfileContent(
    val primaryBibleModuleAbbreviation: String,
    val versificationMode: VersificationMode,
    val versificationId: String?,
    val showModuleVersificationWhereDiffers: Boolean,
    val showMenuTab: Boolean,
    val showWindowResizeGrips: Boolean,
    val showMaximizedBibleNormalizationButton: Boolean,
    val confirmAppExit: Boolean,
    val controlPanel: ControlPanelPreferences,
    val mainMenuArrangement: MainMenuArrangement,
    val dashboardArrangement: DashboardArrangement,
    val bibleWindowControlButtons: BibleWindowControlButtonArrangement,
    val commentaryWindowControlButtons: CommentaryWindowControlButtonArrangement,
    val dictionaryWindowControlButtons: DictionaryWindowControlButtonArrangement,
    val noteWindowControlButtons: NoteWindowControlButtonArrangement,
    val noteFormattingControlButtons: NoteFormattingControlButtonArrangement,
    val bibleActionModeButtons: BibleActionModeButtonArrangements,
    val chromePersisted: Boolean,
) {
    companion object {
        /**
         * A getter, not a stored field, so each access reads ProfilePrefsDefaults.common.workspace
         * again and returns whatever value that holds at the time of the call.
         */
        val DEFAULT: WorkspaceProfileContent
            get() = ProfilePrefsDefaults.common.workspace
    }
}
