/*
 * Turns user edits of Bible action-mode, selection, markup and verse-sharing settings into state
 * and profile updates. Button arrangements are the only setting here that is written to the live
 * WorkspaceUiState, and they are also persisted into the workspace chrome. Every other handler
 * only schedules a profile rewrite through WorkspacePersistence. Each rewrite rebuilds the nested
 * prefs copies, so sibling settings stay untouched.
 */
package ua.fenvovan.mp.workspace.bible

import kotlinx.coroutines.flow.update

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.BibleWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeFingerSubmodes
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeButtonArrangements
import ua.fenvovan.mp.workspace.WorkspacePersistence
import ua.fenvovan.mp.workspace.WorkspaceStateStore
import ua.fenvovan.mp.domain.profile.bible.withMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.withSelectionModePreferences
import ua.fenvovan.mp.domain.profile.bible.withVersesSharingPreferences

/** Applies and persists bible action-mode, selection, markup and sharing preferences. */
internal class WorkspaceBibleActionModeController(
    private val store: WorkspaceStateStore,
    private val persistence: WorkspacePersistence,
) {
    /**
     * This is the store's shared flow, so an update here is seen by every reader of the same
     * store.
     */
    private val stateFlow = store.stateFlow

    fun onBibleActionModeButtonArrangementChanged(
        submode: BibleActionModeSubmode,
        arrangement: BibleWindowControlButtonArrangement,
    ) {
        // The arrangement is normalized once, and the same value goes to both the UI state and the
        // persisted workspace, so the two cannot diverge. The normalization rules live in
        // BibleActionModeButtonArrangements.
        val normalizedArrangement = BibleActionModeButtonArrangements.normalizedForSubmode(arrangement, submode)
        // The in-memory state is updated before persistence is requested. Only the entry for the
        // given submode is replaced.
        stateFlow.update { state ->
            state.copy(
                bibleActionModeButtonArrangements = BibleActionModeButtonArrangements.withArrangementForSubmode(
                    state.bibleActionModeButtonArrangements,
                    submode,
                    normalizedArrangement,
                ),
            )
        }
        // The persisted copy lives in workspace.bibleActionModeButtons, a field separate from the
        // UI state's bibleActionModeButtonArrangements, so both must be written.
        persistence.persistWorkspaceChrome { workspace ->
            workspace.copy(
                bibleActionModeButtons = BibleActionModeButtonArrangements.withArrangementForSubmode(
                    workspace.bibleActionModeButtons,
                    submode,
                    normalizedArrangement,
                ),
            )
        }
    }

    fun onBibleActionModeFingerSubmodesChanged(fingerSubmodes: BibleActionModeFingerSubmodes) {
        // Finger submodes are not put into WorkspaceUiState here. They are written only into
        // profile.prefs.bible.interaction through the scheduled profile update.
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(
                prefs = profile.prefs.copy(
                    bible = profile.prefs.bible.copy(
                        interaction = profile.prefs.bible.interaction.copy(
                            bibleActionModeFingerSubmodes = fingerSubmodes,
                        ),
                    ),
                ),
            )
        }
    }

    /**
     * Persists verse/passage selection gesture defaults to the profile.
     */
    fun onBibleSelectionModePreferencesChanged(preferences: BibleSelectionModePreferences) {
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(prefs = profile.prefs.withSelectionModePreferences(preferences))
        }
    }

    fun onBibleMarkupToolPreferencesChanged(preferences: BibleMarkupToolPreferences) {
        persistence.scheduleProfilePersistence { profile ->
            profile.copy(prefs = profile.prefs.withMarkupToolPreferences(preferences))
        }
    }

    fun onVersesSharingPreferencesChanged(
        preferences: VersesSharingPreferences,
        expandedGroups: List<VersesSharingSettingsGroup>? = null,
        action: VersesSharingAction,
    ) {
        // The sharing action is applied together with the preferences by
        // withVersesSharingPreferences. The expanded groups are then overlaid on that result.
        persistence.scheduleProfilePersistence { profile ->
            val updated = profile.withVersesSharingPreferences(preferences, action)
            // A null expandedGroups (the default) keeps the stored groups as they are. A list,
            // even an empty one, replaces them, so emptyList() stores no expanded groups.
            if (expandedGroups == null) {
                updated
            } else {
                updated.copy(
                    prefs = updated.prefs.copy(
                        bible = updated.prefs.bible.copy(
                            sharing = updated.prefs.bible.sharing.copy(
                                expandedGroups = expandedGroups,
                            ),
                        ),
                    ),
                )
            }
        }
    }

}
