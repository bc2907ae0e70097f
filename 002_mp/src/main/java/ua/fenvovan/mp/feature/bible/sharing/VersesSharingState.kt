/*
 * Holds the verses-sharing dialog's state in read-only properties. The derived getters recompute
 * the edited set's settings, display name and name validity from draftPreferences and editingSetId
 * on each read, so a change is made by copying the state.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingDefaultSetNames
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSetOperations
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettings
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

data class VersesSharingState(
    val mode: VersesSharingDialogMode,
    val context: VersesSharingDialogContext,
    val step: VersesSharingDialogStep = VersesSharingDialogStep.QUICK,
    val draftPreferences: VersesSharingPreferences,
    val editingSetId: String,
    val defaultSetNames: VersesSharingDefaultSetNames,
    val expandedGroups: Set<VersesSharingSettingsGroup> = VersesSharingSettingsGroup.defaultExpanded,
    val previewExpanded: Boolean = false,
    val pendingSetAction: VersesSharingSetMenuAction? = null,
) {
    /**
     * Looked up on every access rather than stored, so it stays in step with the current
     * draftPreferences.
     */
    val editingSettings: VersesSharingSettings
        get() = draftPreferences.sets.settingsFor(editingSetId)

    val editingSetName: String
        get() = VersesSharingSetOperations.displayName(editingSettings, editingSetId, defaultSetNames)

    val canRenameEditingSet: Boolean
        get() = VersesSharingSetOperations.canModifySet(editingSetId)

    /**
     * A set that cannot be renamed always counts as valid. Otherwise its name must be unique, with
     * the edited set excluded so that its own name does not clash with itself.
     */
    val editingNameValid: Boolean
        get() = !canRenameEditingSet ||
            VersesSharingSetOperations.isNameUnique(
                preferences = draftPreferences,
                name = editingSettings.setName,
                defaultNames = defaultSetNames,
                excludingSetId = editingSetId,
            )
}
