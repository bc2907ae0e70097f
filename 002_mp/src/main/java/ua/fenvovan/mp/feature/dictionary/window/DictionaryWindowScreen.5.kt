package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import ua.fenvovan.mp.feature.dictionary.DictionaryLinkTapTracker
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation

private fun MutableState<List<String>>.setInlineButtonIds(
    value: List<String>
) {
    this.value = value
}

private fun MutableIntState.readControlPanelHeightPx(): Int = intValue

private fun MutableIntState.setControlPanelHeightPx(
    value: Int
) {
    intValue = value
}

private fun MutableState<LayoutCoordinates?>.readWindowLayoutCoordinates(): LayoutCoordinates? = value

private fun MutableState<LayoutCoordinates?>.setWindowLayoutCoordinates(
    value: LayoutCoordinates?
) {
    this.value = value
}

private fun MutableState<Rect?>.readTtsButtonBounds(): Rect? = value

private fun MutableState<Rect?>.setTtsButtonBounds(
    value: Rect?
) {
    this.value = value
}

private fun MutableState<Boolean>.readTtsMenuExpanded(): Boolean = value

private fun MutableState<Boolean>.setTtsMenuExpanded(
    value: Boolean
) {
    this.value = value
}

private fun MutableState<Boolean>.readTtsLanguageDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setTtsLanguageDialogVisible(
    value: Boolean
) {
    this.value = value
}

/**
 * Discards its receiver and returns Unit, for callbacks that must accept a value but do nothing.
 */
private fun Int?.ignoreNullableInt() = Unit

private fun Int.ignoreInt() = Unit

private fun String.ignoreString() = Unit

private fun String.ignoreStringAndRect(bounds: Rect?) = Unit

/**
 * Returns the receiver unchanged.
 */
private fun String.identityString(): String = this

private fun ModuleHtmlWordActivation.ignoreWordActivation() = Unit

private fun FindInBibleBookOption.ignoreFindBookOption() = Unit

// Opening the window type menu closes the control buttons menu.
private fun onWindowTypeMenuExpandedChanged(
    controlButtonsExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    expanded: Boolean
) {
    if (expanded) {
        setControlButtonsExpanded(controlButtonsExpanded, false)
    }
    // Collapsing the window type menu leaves the control buttons menu as it is.
    setWindowTypeMenuExpanded(windowTypeMenuExpanded, expanded)
}

private fun MutableState<LayoutCoordinates?>.onWindowLayoutChanged(
    coordinates: LayoutCoordinates
) {
    setWindowLayoutCoordinates(coordinates)
}

private fun ((DictionaryWindowUiEvent) -> Unit).onHyperlinkClicked(
    href: String
) {
    invoke(
        DictionaryWindowUiEvent.HyperlinkClicked(href)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindResultReceived(
    active: Int,
    count: Int
) {
    invoke(
        DictionaryWindowUiEvent.FindResultReceived(active, count)
    )
}

private fun ModuleHtmlWordActivation.onLinkAnchorTapped(
    linkTapTracker: DictionaryLinkTapTracker?
) {
    // With no tracker, the activation is not recorded.
    linkTapTracker?.recordLinkAnchor(this)
}

// Opening the control buttons menu closes the window type and TTS menus.
private fun onControlButtonsExpandedChanged(
    windowTypeMenuExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>,
    controlButtonsExpanded: MutableState<Boolean>,
    expanded: Boolean
) {
    if (expanded) {
        setWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
        ttsMenuExpanded.setTtsMenuExpanded(false)
    }
    setControlButtonsExpanded(controlButtonsExpanded, expanded)
}

// A long click on the TTS button opens its menu instead of the generic long-click action.
private fun ((String) -> Unit).onControlButtonLongClick(
    buttonId: String,
    ttsMenuExpanded: MutableState<Boolean>
) {
    // The literal "tts" must match the id checked in onControlButtonBoundsChanged and
    // onControlButtonLongClickFromMenu, or the TTS button loses its special handling.
    if (buttonId == "tts") {
        ttsMenuExpanded.setTtsMenuExpanded(true)
    } else {
        invoke(buttonId)
    }
}

private fun ((String, Rect?) -> Unit).onControlButtonBoundsChanged(
    buttonId: String,
    bounds: Rect?,
    ttsButtonBounds: MutableState<Rect?>
) {
    // Bounds are forwarded for every button, the TTS one included; a null bounds value also clears
    // the stored TTS bounds.
    if (buttonId == "tts") ttsButtonBounds.setTtsButtonBounds(bounds)
    invoke(buttonId, bounds)
}

private fun MutableState<List<String>>.onInlineButtonIdsChanged(
    ids: List<String>
) {
    setInlineButtonIds(ids)
}

private fun MutableIntState.onControlPanelSizeChanged(
    size: IntSize
) {
    // Only the height is kept, so a size change that alters just the width leaves this state
    // untouched.
    if (readControlPanelHeightPx() != size.height) {
        setControlPanelHeightPx(size.height)
    }
}

private fun (() -> Unit).onControlButtonsConfigureFromMenu(
    controlButtonsExpanded: MutableState<Boolean>
) {
    setControlButtonsExpanded(controlButtonsExpanded, false)
    invoke()
}

private fun ((DictionaryWindowUiEvent) -> Unit).onControlButtonClickFromMenu(
    buttonId: String,
    controlButtonsExpanded: MutableState<Boolean>
) {
    // The menu is collapsed before the click event is dispatched.
    setControlButtonsExpanded(controlButtonsExpanded, false)
    invoke(
        DictionaryWindowUiEvent.ControlButtonClicked(buttonId)
    )
}

private fun ((String) -> Unit).onControlButtonLongClickFromMenu(
    buttonId: String,
    controlButtonsExpanded: MutableState<Boolean>,
    ttsMenuExpanded: MutableState<Boolean>
) {
    // The control buttons menu is closed first in both branches, so the TTS menu opens with it
    // already collapsed.
    setControlButtonsExpanded(controlButtonsExpanded, false)
    if (buttonId == "tts") {
        ttsMenuExpanded.setTtsMenuExpanded(true)
    } else {
        invoke(buttonId)
    }
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsEngineSelected(
    engine: String
) {
    invoke(
        DictionaryWindowUiEvent.SelectTtsEngine(engine)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsVoiceSelected(
    voice: String
) {
    invoke(
        DictionaryWindowUiEvent.SelectTtsVoice(voice)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onTtsLanguagePreferenceSelected(
    preference: NoteTtsLanguagePreference,
    ttsLanguageDialogVisible: MutableState<Boolean>
) {
    invoke(
        DictionaryWindowUiEvent.SetTtsLanguagePreference(preference)
    )
    // The dialog is hidden only after a preference is chosen and its event dispatched.
    ttsLanguageDialogVisible.setTtsLanguageDialogVisible(false)
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindQueryChanged(
    query: String
) {
    invoke(
        DictionaryWindowUiEvent.FindQueryChanged(query)
    )
}

private fun ((DictionaryWindowUiEvent) -> Unit).onFindSearchSubmitted(
    query: String
) {
    invoke(
        DictionaryWindowUiEvent.FindSearchSubmitted(query)
    )
}
