/*
 * Bundles the callbacks a host gives a note window, plus one word activation mode setting that
 * defaults to double tap. Every callback defaults to a no-op, so a host passes only the ones it
 * handles.
 */
package ua.fenvovan.mp.feature.note.window

import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.profile.note.NoteProfileContent
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode

/**
 * Data class equality compares the lambdas by reference, so two instances built from freshly
 * created lambdas are never equal.
 */
data class NoteWindowHostActions(
    val onFolderChanged: (String) -> Unit = {},
    val onNoteOpened: (String, String) -> Unit = { _, _ -> },
    val onNoteClosed: (String) -> Unit = {},
    val onCloseWindow: () -> Unit = {},
    val onMaximizeRequested: (String) -> Unit = {},
    val onControlButtonsConfigure: () -> Unit = {},
    val onFormattingButtonsConfigure: () -> Unit = {},
    val onOpenNotesSelect: () -> Unit = {},
    val onOpenNotesSearch: (String) -> Unit = {},
    val onNoteProfileChanged: (NoteProfileContent) -> Unit = {},
    val onCountdownChanged: (String, Long) -> Unit = { _, _ -> },
    val onEditingAvailabilityChanged: (Boolean) -> Unit = {},
    val onBibleReferenceActivated: (RecognizedReference) -> Unit = {},
    val wordActivationMode: ModuleHtmlWordActivationMode = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    val onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
)
