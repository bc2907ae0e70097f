/*
 * An immutable snapshot of one remark editor session. It holds the current and initial word keys,
 * the draft text and editing flags, and optional ISO date strings. It also holds a pending
 * confirmation together with the word switch or action-mode exit that waits on it.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode

data class BibleRemarkEditorState(
    val wordKey: BibleWordKey,
    val initialWordKey: BibleWordKey,
    val draftText: String,
    val isEditing: Boolean,
    val hadExistingRemark: Boolean,
    val dateCreatedIso: String? = null,
    val dateModifiedIso: String? = null,
    val isDirty: Boolean = false,
    val pendingConfirmation: BibleRemarkEditorConfirmation? = null,
    val pendingSwitchWordKey: BibleWordKey? = null,
    val pendingSwitchStartEditing: Boolean = false,
    val pendingExitActionMode: Boolean = false,
    val pendingActionModeSubmode: BibleActionModeSubmode? = null,
)
