/*
 * Applies user changes to the main menu, dashboard and window control button arrangements. Most
 * handlers normalize the incoming arrangement, write it into the workspace state flow, then
 * persist it through persistWorkspaceChrome by copying the stored chrome; the dashboard handler
 * only persists. The main menu and Bible handlers are linked: main menu item ids, mapped to
 * control button ids, feed Bible control button normalization whichever of the two changes.
 * Showing or hiding the features button in the Bible bar also clears Bible window menu edit scopes
 * and schedules an appearance refresh.
 */
package ua.fenvovan.mp.workspace.layout

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.commentary.CommentaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.dashboard.DashboardArrangement
import ua.fenvovan.mp.domain.profile.dictionary.DictionaryWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuIds
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.feature.bible.window.BibleWindowControlButtonArrangements
import ua.fenvovan.mp.feature.commentary.window.CommentaryWindowControlButtonArrangements
import ua.fenvovan.mp.feature.dictionary.window.DictionaryWindowControlButtonArrangements
import ua.fenvovan.mp.feature.note.window.NoteFormattingControlButtonArrangements
import ua.fenvovan.mp.feature.note.window.NoteWindowControlButtonArrangements
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.workspace.WorkspaceViewModel
import ua.fenvovan.mp.workspace.appearance.WorkspaceAppearanceStyleController
import ua.fenvovan.mp.workspace.ui.WorkspaceMainMenuArrangements

/** Chrome/menu arrangement persistence entry points. */
class WorkspaceChromeArrangementController internal constructor(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
    private val workspace: WorkspaceViewModel,
) {
    /**
     * Taken once from the store at construction, so updates made here go into the store's own
     * flow.
     */
    private val _state: MutableStateFlow<WorkspaceViewModel.WorkspaceUiState> = store.stateFlow
    /**
     * A getter, not a stored field, so each call reads the view model's current appearance
     * controller.
     */
    private val appearance: WorkspaceAppearanceStyleController get() = workspace.appearance

    fun onMainMenuArrangementChanged(arrangement: MainMenuArrangement) {
        val normalizedArrangement = WorkspaceMainMenuArrangements.normalizedForMenuSource(arrangement)
        // Each main menu item id becomes a control button id, and the same list is used for the UI
        // state copy and the persisted copy below.
        val favoriteControlButtonIds = normalizedArrangement.mainItemIds.map { itemId ->
            MainMenuIds.controlButtonId(itemId)
        }
        // update may rerun this lambda if the state changes concurrently, so the Bible arrangement
        // is re-read from the latest state on each attempt.
        _state.update { state ->
            state.copy(
                mainMenuArrangement = normalizedArrangement,
                bibleWindowControlButtonArrangement = BibleWindowControlButtonArrangements.normalized(
                    state.bibleWindowControlButtonArrangement,
                    favoriteControlButtonIds,
                ),
            )
        }
        // The persisted Bible buttons are normalized from the stored chrome's own value, not from
        // the UI state, using the same ids.
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(
                mainMenuArrangement = normalizedArrangement,
                bibleWindowControlButtons = BibleWindowControlButtonArrangements.normalized(
                    chrome.bibleWindowControlButtons,
                    favoriteControlButtonIds,
                ),
            )
        }
    }

    /**
     * Unlike the other handlers, this one leaves the UI state unchanged and only writes the
     * normalized value to storage.
     */
    fun onDashboardArrangementChanged(arrangement: DashboardArrangement) {
        val normalizedArrangement = arrangement.normalized()
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(dashboardArrangement = normalizedArrangement)
        }
    }

    fun onBibleWindowControlButtonArrangementChanged(arrangement: BibleWindowControlButtonArrangement) {
        // Ids come from the main menu as it is now, so a Bible bar edit is normalized against the
        // current menu.
        val favoriteControlButtonIds = _state.value.mainMenuArrangement.mainItemIds.map { itemId ->
            MainMenuIds.controlButtonId(itemId)
        }
        val normalizedArrangement = BibleWindowControlButtonArrangements.normalized(
            arrangement,
            favoriteControlButtonIds,
        )
        // Captured before the update so the comparison below sees the old selection.
        val previousState = _state.value
        // True only when exactly one side contains "features". For example, old [features, search]
        // and new [search] gives true, while both containing it or both lacking it gives false.
        val featuresIconFlippedVisibility =
            ("features" in previousState.bibleWindowControlButtonArrangement.selectedItemIds) !=
                ("features" in normalizedArrangement.selectedItemIds)
        // A refresh is needed only if edit scopes were actually cleared, which is judged from the
        // pre-update state.
        val closedEditMode = featuresIconFlippedVisibility && previousState.bibleWindowMenuEditScopes.isNotEmpty()
        _state.update { state ->
            state.copy(
                bibleWindowControlButtonArrangement = normalizedArrangement,
                // Showing or hiding the features button ends any menu editing in progress
                bibleWindowMenuEditScopes = if (featuresIconFlippedVisibility) emptyMap() else state.bibleWindowMenuEditScopes,
            )
        }
        // Runs after the update, so by then the edit scopes are already empty.
        if (closedEditMode) appearance.scheduleWindowAppearanceStylesRefresh()
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(bibleWindowControlButtons = normalizedArrangement)
        }
    }

    /**
     * Same normalize, update, persist sequence as the Bible handler, but with no main menu ids and
     * no edit scope handling.
     */
    fun onCommentaryWindowControlButtonArrangementChanged(arrangement: CommentaryWindowControlButtonArrangement) {
        val normalizedArrangement = CommentaryWindowControlButtonArrangements.normalized(arrangement)
        _state.update { state ->
            state.copy(commentaryWindowControlButtonArrangement = normalizedArrangement)
        }
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(commentaryWindowControlButtons = normalizedArrangement)
        }
    }

    /**
     * The UI state and persisted chrome both receive the identical normalized dictionary
     * arrangement.
     */
    fun onDictionaryWindowControlButtonArrangementChanged(arrangement: DictionaryWindowControlButtonArrangement) {
        val normalizedArrangement = DictionaryWindowControlButtonArrangements.normalized(arrangement)
        _state.update { state ->
            state.copy(dictionaryWindowControlButtonArrangement = normalizedArrangement)
        }
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(dictionaryWindowControlButtons = normalizedArrangement)
        }
    }

    /**
     * Note window buttons follow the same two-step write: state first, then storage.
     */
    fun onNoteWindowControlButtonArrangementChanged(arrangement: NoteWindowControlButtonArrangement) {
        val normalizedArrangement = NoteWindowControlButtonArrangements.normalized(arrangement)
        _state.update { state ->
            state.copy(noteWindowControlButtonArrangement = normalizedArrangement)
        }
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(noteWindowControlButtons = normalizedArrangement)
        }
    }

    /**
     * Formatting buttons are stored separately from note window buttons, in their own state and
     * chrome fields.
     */
    fun onNoteFormattingControlButtonArrangementChanged(arrangement: NoteFormattingControlButtonArrangement) {
        val normalizedArrangement = NoteFormattingControlButtonArrangements.normalized(arrangement)
        _state.update { state ->
            state.copy(noteFormattingControlButtonArrangement = normalizedArrangement)
        }
        persistence.persistWorkspaceChrome { chrome ->
            chrome.copy(noteFormattingControlButtons = normalizedArrangement)
        }
    }
}
