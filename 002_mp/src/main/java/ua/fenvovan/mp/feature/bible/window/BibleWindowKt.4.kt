package ua.fenvovan.mp.feature.bible.window

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState
import ua.fenvovan.mp.feature.module.languageCodeDisplayName
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

// Callback lambdas used by the bible window composables: forwarders of sharing,
// reading place, word pronunciation and TTS actions to the window's event handler,
// a language display name formatter, and no-op defaults for optional callbacks.

private fun bindVersesSharingPreferencesChanged(onEvent: (BibleWindowUiEvent) -> Unit) =
    { preferences: VersesSharingPreferences, expandedGroupIds: List<String>?, unusedAction: VersesSharingAction ->
        onEvent(
            BibleWindowUiEvent.VersesSharingPreferencesChanged(
                preferences,
                expandedGroupIds ?: emptyList()
            )
        )
    }

/**
 * The dialog mode is dropped, so the primary action sends the same event whatever mode the dialog
 * is in.
 */
private fun bindVersesSharingDialogPrimaryAction(onEvent: (BibleWindowUiEvent) -> Unit) =
    { preferences: VersesSharingPreferences, unusedMode: VersesSharingDialogMode ->
        onEvent(BibleWindowUiEvent.VersesSharingDialogPrimaryAction(preferences))
    }

private fun bindReadingPlacePickerFilterChanged(onEvent: (BibleWindowUiEvent) -> Unit) = { query: String ->
    onEvent(BibleWindowUiEvent.ReadingPlacePickerFilterChanged(query))
}

private fun bindReadingPlacePickerSelectionChanged(onEvent: (BibleWindowUiEvent) -> Unit) = { stableKey: String ->
    onEvent(BibleWindowUiEvent.ReadingPlacePickerSelectionChanged(stableKey))
}

/**
 * Maps a string action id to an event. "ipa" flips the form, "default_to_current" toggles the
 * default pin, and "set:<id>" selects a set. Any other id sends nothing.
 */
private fun bindWordPronunciationAction(
    editor: WordPronunciationEditorState,
    onEvent: (BibleWindowUiEvent) -> Unit,
): (String) -> Unit = { actionId: String ->
    when {
        actionId == "ipa" -> onEvent(
            BibleWindowUiEvent.SetWordPronunciationForm(
                if (editor.form == PronunciationForm.IPA) {
                    PronunciationForm.RESPELLING
                } else {
                    PronunciationForm.IPA
                }
            )
        )
        actionId == "default_to_current" -> onEvent(
            BibleWindowUiEvent.ToggleWordPronunciationPinToCurrentByDefault
        )
        // Everything after the prefix is the set id, so "set:abc" sends "abc" and a bare "set:"
        // sends an empty id.
        actionId.startsWith("set:") -> onEvent(
            BibleWindowUiEvent.SetWordPronunciationSet(actionId.removePrefix("set:"))
        )
    }
}

private fun bindWordPronunciationFilter(onEvent: (BibleWindowUiEvent) -> Unit) = { query: String ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationFilter(query))
}

private fun bindWordPronunciationFilterFromBeginning(onEvent: (BibleWindowUiEvent) -> Unit) = { enabled: Boolean ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationFilterFromBeginning(enabled))
}

private fun bindSelectWordPronunciationEntry(onEvent: (BibleWindowUiEvent) -> Unit) =
    { normalizedWord: String, pin: PronunciationVersePin? ->
        onEvent(BibleWindowUiEvent.SelectWordPronunciationEntry(normalizedWord, pin))
    }

private fun bindWordPronunciationWord(onEvent: (BibleWindowUiEvent) -> Unit) = { word: String ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationWord(word))
}

private fun bindWordPronunciationRespelling(onEvent: (BibleWindowUiEvent) -> Unit) = { value: TextFieldValue ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationRespelling(value))
}

private fun bindWordPronunciationIpa(onEvent: (BibleWindowUiEvent) -> Unit) = { value: TextFieldValue ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationIpa(value))
}

/**
 * A null occurrence is forwarded as null, not replaced by a default.
 */
private fun bindWordPronunciationOccurrence(onEvent: (BibleWindowUiEvent) -> Unit) = { occurrence: Int? ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationOccurrence(occurrence))
}

private fun bindInsertWordPronunciationIpaCharacter(onEvent: (BibleWindowUiEvent) -> Unit) = { value: String ->
    onEvent(BibleWindowUiEvent.InsertWordPronunciationIpaCharacter(value))
}

/**
 * The display language and the "unspecified" label are fixed when the formatter is built, so only
 * the code varies per call.
 */
private fun bindLanguageDisplayName(displayLanguageCode: String, unspecified: String) = { code: String ->
    languageCodeDisplayName(code, displayLanguageCode, null, unspecified)
}

private fun bindTtsLanguagePreference(onEvent: (BibleWindowUiEvent) -> Unit) = { preference: NoteTtsLanguagePreference ->
    onEvent(BibleWindowUiEvent.SetTtsLanguagePreference(preference))
}

/**
 * The four auto-off values go out unchanged and in this order. Reordering the event's parameters
 * must be matched here, since three of them are Int or Boolean and would swap silently.
 */
private fun bindTtsAutoOffConfirmation(onEvent: (BibleWindowUiEvent) -> Unit) =
    { numChapters: Int, inMinutes: Boolean, minutes: Int, alwaysLimitOnRegularStart: Boolean ->
        onEvent(BibleWindowUiEvent.ConfirmTtsAutoOffAndStart(numChapters, inMinutes, minutes, alwaysLimitOnRegularStart))
    }

/**
 * No-op defaults for optional callbacks. Each one ignores its arguments and returns Unit, so
 * callers can pass them where nothing needs to react.
 */
private fun bindDefaultHorizontalSwipe() = { _: Int, _: HorizontalSwipeDirection -> Unit }

private fun bindDefaultWordActivated() = { _: ModuleHtmlWordActivation -> Unit }

private fun bindDefaultReadingPlanCompletion() = { _: ReadingPlanItem -> Unit }

private fun bindDefaultReadingPlanAutoSelect() = { _: ReadingPlanItem -> Unit }

private fun bindDefaultContentWidthControlsAvailability() = { _: Boolean -> Unit }

private fun bindDefaultDiagnosticText() = { _: String -> Unit }

private fun bindDefaultPositionText() = { _: String -> Unit }

private fun bindDefaultAnchorBounds() = { _: String, _: Rect -> Unit }

private fun bindDefaultControlButtonId() = { _: String -> Unit }

private fun bindDefaultElevationScale() = { _: Float -> Unit }

private fun bindDefaultControlButtonIndex() = { _: Int -> Unit }

private fun bindDefaultActionModeButtonIndex() = { _: Int -> Unit }

private fun bindDefaultTtsRateDelta() = { _: Int -> Unit }
