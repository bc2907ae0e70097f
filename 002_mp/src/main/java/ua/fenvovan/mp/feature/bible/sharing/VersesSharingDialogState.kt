/*
 * UI state for one sharing dialog: draft preferences edited for editingSetId, plus step and
 * expansion flags; without overrides the dialog opens at the quick step from a Bible window.
 */
package ua.fenvovan.mp.feature.bible.sharing

import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences

data class VersesSharingDialogState(
    val mode: VersesSharingDialogMode,
    val step: VersesSharingDialogStep = VersesSharingDialogStep.QUICK,
    val context: VersesSharingDialogContext = VersesSharingDialogContext.BIBLE_WINDOW,
    val draftPreferences: VersesSharingPreferences,
    val editingSetId: String,
    val expandedGroups: Set<VersesSharingSettingsGroup> = VersesSharingSettingsGroup.defaultExpanded,
    val previewExpanded: Boolean = false,
)
