package ua.fenvovan.mp.feature.dictionary.window

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntOffset
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlButtonOverlay
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd

@Composable
private fun DictionaryWindowFixedControlButton(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
) {
    val controlColors: InterfaceStyleColors = windowControlStyleColors()
    // One string serves as both the tooltip and the icon's contentDescription.
    val title = stringResource(button.title)
    // The tint follows both the highlighted and enabled flags, so a disabled button looks
    // different even when it is highlighted.
    val iconTint = windowControlButtonContentColor(controlColors, button.highlighted, button.enabled)
    WindowControlTooltipBox(title) {
        IconButton(
            onClick = onClick,
            enabled = button.enabled,
        ) {
            Icon(
                imageVector = button.icon,
                contentDescription = title,
                tint = iconTint,
            )
        }
    }
}

@Composable
private fun DictionaryWindowTrailingIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit,
) {
    val controlColors: InterfaceStyleColors = windowControlStyleColors()
    WindowControlTooltipBox(title) {
        IconButton(onClick = onClick) {
            Icon(
                imageVector = imageVector,
                contentDescription = title,
                tint = controlColors.secondaryText,
            )
        }
    }
}

@Composable
private fun BoxScope.DictionaryWindowOverflowOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButtonDescriptor>,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeightPx: Int,
    onDismiss: () -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
) {
    val buttonSettingsLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)
    val alignment = when (controlPanelPlacement) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
    val colors = windowControlStyleColors()
    // The strip's only extra action opens the button configuration through onConfigure.
    val trailingActions = listOf(
        WindowControlStripTrailingAction(
            icon = FenvoVanIcons.reorder,
            title = buttonSettingsLabel,
            onClick = onConfigure,
        ),
    )
    WindowControlButtonOverlay(
        expanded = expanded,
        buttons = buttons,
        alignment = alignment,
        // Moves the overlay past the visible part of the control panel.
        offset = remember(controlPanelHeightPx, controlPanelPlacement) {
            {
                // A negative height counts as 0, so the overlay is never moved back over the
                // panel.
                val visibleHeight = controlPanelHeightPx.coerceAtLeast(0)
                // At TOP the overlay is shifted down by the panel height. At BOTTOM it is shifted
                // up, e.g. 48 px gives IntOffset(0, -48).
                when (controlPanelPlacement) {
                    ControlPanelPlacement.TOP -> IntOffset(0, visibleHeight)
                    ControlPanelPlacement.BOTTOM -> IntOffset(0, -visibleHeight)
                }
            }
        },
        onDismiss = onDismiss,
        onButtonClick = onButtonClick,
        onButtonLongClick = onButtonLongClick,
        trailingActions = trailingActions,
        controlColors = colors,
    )
}

private fun dictionaryTopicLabelWithoutMorphology(topic: String): String {
    val trimmed = topic.trim()
    // Blank input returns "" at once, so the fallback below never has to deal with an empty
    // string.
    if (trimmed.isEmpty()) {
        return trimmed
    }
    // Keeps the text before the first '|' with spaces trimmed, e.g. " λόγος | N-NSM " gives
    // "λόγος". With no '|' the whole trimmed text is kept. If nothing comes before the '|', as in
    // "|N-NSM", the full trimmed text "|N-NSM" is returned rather than an empty label.
    return trimmed.substringBefore('|').trim().ifEmpty { trimmed }
}

private val ControlPanelPlacement.controlPanelAlignment: Alignment
    get() = when (this) {
        ControlPanelPlacement.TOP -> Alignment.TopCenter
        ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
    }
