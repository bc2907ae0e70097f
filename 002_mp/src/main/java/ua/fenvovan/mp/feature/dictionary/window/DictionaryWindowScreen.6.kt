package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.windowControlInlineAreaMinWidth
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.WindowModuleButton
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps
import ua.fenvovan.mp.feature.bible.window.moduleSelectionButtonMaxWidth
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_dictionary_module_selection

/**
 * The toggle reserves a width equal to ModuleSelectionButtonHeight in the topic budget.
 */
private val PreferredDictionaryToggleWidth = ModuleSelectionButtonHeight

// Control panel row laid out inside a BoxWithConstraints: the type menu, the strong
// mode button, the module selector, the preferred toggle, the topic button and
// the inline control button area.
@Composable
private fun BoxWithConstraintsScope.DictionaryWindowControlPanelContent(
    windowTypeMenuProps: DictionaryWindowTypeMenuProps?,
    controlButtonWidth: Dp,
    strongModeButton: WindowControlButtonDescriptor,
    onEvent: (DictionaryWindowUiEvent) -> Unit,
    state: DictionaryWindowState,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps,
    onModuleClick: () -> Unit,
    isPreferredModule: Boolean,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates,
    onControlButtonBoundsInWindowChanged: (String, LayoutCoordinates) -> Unit,
) {
    // The type menu counts toward the width budget only when it is rendered below, so a window
    // without it gives that width to the topic button.
    val typeMenuWidth = if (windowTypeMenuProps != null) controlButtonWidth else 0.dp
    // The inline area reserves only its minimum width here, because weight(1f) below hands it
    // whatever the other controls leave.
    val overflowButtonMinWidth = windowControlInlineAreaMinWidth(controlButtonWidth)
    // Space left for the topic button after all the fixed-width controls
    val topicButtonMaxWidth = (
        maxWidth -
            typeMenuWidth -
            controlButtonWidth -
            moduleSelectionButtonMaxWidth -
            PreferredDictionaryToggleWidth -
            overflowButtonMinWidth
        ).coerceAtLeast(0.dp)
    // Example: with maxWidth 360dp, control buttons 40dp, a module button maximum of 100dp, a 40dp
    // toggle and a 40dp inline minimum, the topic gets 100dp. A narrower window clamps the budget
    // to 0dp.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (windowTypeMenuProps != null) {
            DictionaryWindowTypeMenuButton(
                props = windowTypeMenuProps,
            )
        }
        // Keying remember on both values rebuilds the click lambda when the button's id changes.
        DictionaryWindowFixedControlButton(
            button = strongModeButton,
            onClick = remember(onEvent, strongModeButton) {
                { onEvent(DictionaryWindowUiEvent.ControlButtonClicked(strongModeButton.id)) }
            },
        )
        WindowModuleButton(
            label = state.moduleAbbreviation,
            fullLabel = "—",
            controlPanelPlacement = controlPanelPlacement,
            moduleQuickSelection = moduleQuickSelection,
            onClick = onModuleClick,
            contentDescription = stringResource(Res.string.tip_dictionary_module_selection),
        )
        // The toggle is disabled while the module abbreviation is blank.
        DictionaryWindowPreferredToggle(
            enabled = state.moduleAbbreviation.isNotBlank(),
            highlighted = isPreferredModule,
            onClick = remember(onEvent) {
                { onEvent(DictionaryWindowUiEvent.SetPreferredDictionary) }
            },
        )
        // A blank topic shows a dash, so the button never renders empty.
        DictionaryWindowTopicButton(
            topic = state.topic.ifBlank { "—" },
            maxWidth = topicButtonMaxWidth,
        )
        // This area comes last so weight(1f) gives it the width left after the fixed-width
        // controls are measured.
        DictionaryWindowControlButtonInlineArea(
            buttons = selectedButtons,
            isExpanded = controlButtonsExpanded,
            onExpandedChange = onControlButtonsExpandedChange,
            onConfigure = onControlButtonsConfigure,
            onButtonClick = remember(onEvent) {
                { buttonId: String -> onEvent(DictionaryWindowUiEvent.ControlButtonClicked(buttonId)) }
            },
            onButtonLongClick = onControlButtonLongClick,
            onInlineButtonIdsChanged = onInlineButtonIdsChanged,
            windowLayoutCoordinates = windowLayoutCoordinates,
            onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
            modifier = Modifier.weight(1f),
        )
    }
}
