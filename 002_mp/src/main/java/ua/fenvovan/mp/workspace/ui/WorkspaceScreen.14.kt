package ua.fenvovan.mp.workspace.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.mainmenu.MainMenuArrangement
import ua.fenvovan.mp.feature.bible.balloon.ModuleHtmlArticleBalloonHistory
import ua.fenvovan.mp.feature.bible.balloon.StudyBalloonReturnEntry
import ua.fenvovan.mp.feature.bible.session.BibleSessionState
import ua.fenvovan.mp.feature.bible.window.BibleWindowOverflowMenuLayoutReport

/**
 * Writes go through Compose snapshot state, so composables reading this window id recompose when
 * it changes.
 */
private fun writeStudyBalloonReturnWindowId(studyBalloonReturnWindowId: MutableState<String?>, windowId: String?) {
    studyBalloonReturnWindowId.value = windowId
}

/**
 * Resets all three pieces together so the back control never offers a return from an empty history
 * or points at a stale window.
 */
private fun clearStudyBalloonReturnHistory(
    studyBalloonReturnHistory: ModuleHtmlArticleBalloonHistory<StudyBalloonReturnEntry>,
    studyBalloonReturnCanGoBack: MutableState<Boolean>,
    studyBalloonReturnWindowId: MutableState<String?>,
) {
    studyBalloonReturnHistory.clear()
    // False matches the history just emptied above.
    writeStudyBalloonReturnCanGoBack(studyBalloonReturnCanGoBack, false)
    writeStudyBalloonReturnWindowId(studyBalloonReturnWindowId, null)
}

/**
 * These accessors only rename the state's value. Reads and writes still go through the snapshot
 * state, so any reader recomposes on assignment.
 */
private var MutableState<IntSize>.hostSize: IntSize
    get() = value
    set(value) { this.value = value }

private var MutableState<BibleWindowOverflowMenuLayoutReport>.overflowMenuLayoutReport: BibleWindowOverflowMenuLayoutReport
    get() = value
    set(value) { this.value = value }

private var MutableState<Map<String, List<String>>>.inlineControlButtonIdsByWindowId: Map<String, List<String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<Map<String, Map<String, Rect>>>.controlButtonBoundsByWindowId: Map<String, Map<String, Rect>>
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.bibleTtsLongPressMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.bibleTtsLongPressAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.nightModeFollowMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.nightModeFollowMenuAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.profileDeviceSettingsMenuWindowId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.profileDeviceSettingsMenuAnchorButtonId: String
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.profileDeviceSettingsMenuExpanded: Boolean
    get() = value
    set(value) { this.value = value }


private var MutableState<Map<String, Boolean>>.notesEditingEnabledByWindowId: Map<String, Boolean>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<String>>.autoSelectLanguages: List<String>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedBibleModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedCommentaryModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedDictionaryModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<List<Pair<String, String>>>.installedLexiconModules: List<Pair<String, String>>
    get() = value
    set(value) { this.value = value }

private var MutableState<Set<String>>.strongLexiconAbbreviations: Set<String>
    get() = value
    set(value) { this.value = value }

private val State<BibleSessionState>.bibleSessionState: BibleSessionState
    get() = value

private var MutableState<Boolean>.heldForSeparatorsA: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.heldForSeparatorsB: Boolean
    get() = value
    set(value) { this.value = value }

/**
 * Reading the value at call time gives the callback held now, not the one captured when a
 * long-lived pointer handler started.
 */
private val State<(Boolean) -> Unit>.latestOnHeldChange: (Boolean) -> Unit
    get() = value

private val State<() -> Unit>.latestOnDragStart: () -> Unit
    get() = value

private val State<(PointerInputChange, Offset) -> Unit>.latestOnDrag: (PointerInputChange, Offset) -> Unit
    get() = value

/**
 * Assigning here recomposes every reader of this state.
 */
private var MutableState<Boolean>.arranging: Boolean
    get() = value
    set(value) { this.value = value }

// Reports the arrangement normalized for the menu source.
private fun updateArrangement(
    onMainMenuArrangementChanged: (MainMenuArrangement) -> Unit,
    nextArrangement: MainMenuArrangement,
) {
    onMainMenuArrangementChanged(WorkspaceMainMenuArrangements.normalizedForMenuSource(nextArrangement))
}

/**
 * The reference passed in is the one current when the item is tapped, not when the menu was built.
 */
private fun performAction(
    menuActions: WorkspaceMenuActionHandlers,
    currentBibleReference: BibleReference,
    item: WorkspaceMenuItemDefinition,
) {
    menuActions.perform(item, currentBibleReference)
}

/**
 * Same as a tap, but routed to the long-press handler for the item.
 */
private fun performLongAction(
    menuActions: WorkspaceMenuActionHandlers,
    currentBibleReference: BibleReference,
    item: WorkspaceMenuItemDefinition,
) {
    menuActions.performLong(item, currentBibleReference)
}

/**
 * Uses floatValue rather than value, so the height is stored without boxing the Float.
 */
private var MutableFloatState.rowHeightPx: Float
    get() = floatValue
    set(value) { floatValue = value }

private var MutableState<Boolean>.followSystemMenuExpanded: Boolean
    get() = value
    set(value) { this.value = value }
