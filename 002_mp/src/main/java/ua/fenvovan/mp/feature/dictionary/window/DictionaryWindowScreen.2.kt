package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.window.WindowModuleQuickSelectionUiProps
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.item_close

/*
 * The dictionary window control panel: an elevated bar of control buttons,
 * the close button and the primary window mark.
 */
@Composable
private fun DictionaryWindowControlPanel(
    state: DictionaryWindowState,
    windowTypeMenuProps: DictionaryWindowTypeMenuProps,
    strongModeButton: WindowControlButtonDescriptor,
    isPreferredModule: Boolean,
    isPrimaryDictionaryWindow: Boolean,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    moduleQuickSelection: WindowModuleQuickSelectionUiProps,
    onModuleClick: () -> Unit,
    onEvent: (DictionaryWindowUiEvent) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    modifier: Modifier = Modifier,
) {
    val elevation = panelElevationDp()
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Shadow is drawn only when the panel has a positive elevation
            .then(if (elevation > 0.dp) Modifier.shadow(elevation, clip = false) else Modifier),
    ) {
        // Colors and button width are read once here and shared by the whole bar.
        val controlColors = windowControlStyleColors()
        val controlButtonWidth = windowControlButtonWidthDp()
        // The chrome Box fixes the bar height, and the Row fills it with vertical centring, so
        // every button lines up on one line whatever its own height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(windowControlsHeightDp())
                .background(controlColors.windowControlChromeBackground),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight(1f) box gets only the width left after the close button is measured,
                // so the maxWidth handed to the content already excludes the close button. The
                // content works out its layout from that width, not from the whole panel.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                ) {
                    DictionaryWindowControlPanelContent(
                        windowTypeMenuProps = windowTypeMenuProps,
                        controlButtonWidth = controlButtonWidth,
                        strongModeButton = strongModeButton,
                        onEvent = onEvent,
                        state = state,
                        controlPanelPlacement = controlPanelPlacement,
                        moduleQuickSelection = moduleQuickSelection,
                        onModuleClick = onModuleClick,
                        isPreferredModule = isPreferredModule,
                        selectedButtons = selectedButtons,
                        controlButtonsExpanded = controlButtonsExpanded,
                        onControlButtonsExpandedChange = onControlButtonsExpandedChange,
                        onControlButtonsConfigure = onControlButtonsConfigure,
                        onControlButtonLongClick = onControlButtonLongClick,
                        onInlineButtonIdsChanged = onInlineButtonIdsChanged,
                        windowLayoutCoordinates = windowLayoutCoordinates,
                        onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                        maxWidth = maxWidth,
                    )
                }
                // remember(onEvent) keeps the same click lambda while onEvent is unchanged, so the
                // close button is not handed a new callback on every recomposition.
                DictionaryWindowTrailingIconButton(
                    imageVector = FenvoVanIcons.close,
                    title = stringResource(Res.string.item_close),
                    onClick = remember(onEvent) { { onEvent(DictionaryWindowUiEvent.Close) } },
                )
            }
            // The mark is the last child of the outer Box, so it is drawn over the buttons row
            // rather than taking any row width. It is shown only for the primary dictionary
            // window.
            if (isPrimaryDictionaryWindow) {
                DictionaryPrimaryWindowMark()
            }
        }
    }
}
