package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import ua.fenvovan.mp.common.ui.control.WindowControlButtonIconStrip
import ua.fenvovan.mp.common.ui.control.WindowControlStripAttachedEdge
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.feature.note.editor.NoteAlignToggle
import ua.fenvovan.mp.feature.note.editor.NoteFormatToggle

/**
 * This maps a toolbar button id to its action and is shared by the strip and popup items, so both
 * dispatch ids the same way.
 */
private fun handleConfigurableClick(
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
    popup: MutableState<NoteFormatPopup>,
    id: String,
) {
    // Ids that match no branch are ignored. "font" and "background" only switch the popup state
    // and apply no formatting themselves.
    when (id) {
        "bold" -> onToggleFormat(NoteFormatToggle.BOLD)
        "italic" -> onToggleFormat(NoteFormatToggle.ITALIC)
        "underline" -> onToggleFormat(NoteFormatToggle.UNDERLINE)
        "strikethrough" -> onToggleFormat(NoteFormatToggle.STRIKETHROUGH)
        "superscript" -> onToggleFormat(NoteFormatToggle.SUPERSCRIPT)
        "subscript" -> onToggleFormat(NoteFormatToggle.SUBSCRIPT)
        "bullet" -> onToggleList(NoteListKind.BULLET)
        "number" -> onToggleList(NoteListKind.NUMBER)
        "align_left" -> onToggleAlign(NoteAlignToggle.LEFT)
        "align_center" -> onToggleAlign(NoteAlignToggle.CENTER)
        "align_right" -> onToggleAlign(NoteAlignToggle.RIGHT)
        "font" -> popup.value = NoteFormatPopup.FONT
        "background" -> popup.value = NoteFormatPopup.BACKGROUND
        "clear_formatting" -> onClearFormatting()
    }
}

private fun getFontSizePx(fontSizePx: MutableState<Int>): Int {
    return fontSizePx.value
}

private fun setFontSizePx(fontSizePx: MutableState<Int>, value: Int) {
    fontSizePx.value = value
}

private fun isFontMenuExpanded(fontMenuExpanded: MutableState<Boolean>): Boolean {
    return fontMenuExpanded.value
}

private fun setFontMenuExpanded(fontMenuExpanded: MutableState<Boolean>, value: Boolean) {
    fontMenuExpanded.value = value
}

@Composable
private fun OverflowToggleButton(
    buttonWidth: Dp,
    onConfigure: () -> Unit,
    overflowExpanded: MutableState<Boolean>,
    showMoreLabel: String,
    controlColors: InterfaceStyleColors,
) {
    // A tap toggles the overflow menu open or closed. A long press skips the menu and goes
    // straight to configuration.
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableCombinedClickable(
                onClick = { overflowExpanded.value = !overflowExpanded.value },
                onLongClick = onConfigure,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = showMoreLabel,
            modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
            tint = controlColors.primaryActionForeground,
        )
    }
}

@Composable
private fun ConfigurableButtonStrip(
    overflowButtons: List<String>,
    density: Density,
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
    popup: MutableState<NoteFormatPopup>,
    configureLabel: String,
    onConfigure: () -> Unit,
    controlColors: InterfaceStyleColors,
    popupAnchorPosition: InterfaceDropdownAnchorPosition,
    availableSize: MutableState<IntSize>,
    buttonWidth: Dp,
    overflowExpanded: MutableState<Boolean>,
) {
    // The strip is never narrower than four buttons.
    val availableWidthPx = with(density) {
        // With buttonWidth 40.dp at density 2, the floor is 320 px. A measured width of 0, as
        // happens before the first layout, still yields 320.
        availableSize.value.width.coerceAtLeast((buttonWidth * 4).roundToPx())
    }
    // The overflow menu closes before the id is handled, so it is already dismissed when "font" or
    // "background" opens a popup.
    WindowControlButtonIconStrip(
        overflowButtons = overflowButtons,
        availableWidthPx = availableWidthPx,
        onButtonClick = { id ->
            overflowExpanded.value = false
            handleConfigurableClick(onToggleFormat, onToggleList, onToggleAlign, onClearFormatting, popup, id)
        },
        trailingActions = listOf(
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.reorder,
                description = configureLabel,
                onClick = {
                    overflowExpanded.value = false
                    onConfigure()
                },
            ),
        ),
        attachedEdge = when (popupAnchorPosition) {
            // The strip attaches to its bottom edge only when the dropdown opens above. BELOW,
            // AUTO and END all attach it to the top.
            InterfaceDropdownAnchorPosition.ABOVE -> WindowControlStripAttachedEdge.Bottom
            InterfaceDropdownAnchorPosition.BELOW,
            InterfaceDropdownAnchorPosition.AUTO,
            InterfaceDropdownAnchorPosition.END,
            -> WindowControlStripAttachedEdge.Top
        },
        colors = controlColors,
    )
}

private fun MutableState<IntSize>.onAvailableSizeChanged(it: IntSize) {
    value = it
}

private fun MutableState<NoteFormatPopup>.onPopupChanged(it: NoteFormatPopup) {
    value = it
}

private fun MutableState<NoteFormatPopup>.onPopupItemClick(
    id: String,
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
) {
    // The receiver is passed as the popup state, so "font" and "background" chosen from a popup
    // replace this popup's value.
    handleConfigurableClick(
        onToggleFormat = onToggleFormat,
        onToggleList = onToggleList,
        onToggleAlign = onToggleAlign,
        onClearFormatting = onClearFormatting,
        popup = this,
        id = id,
    )
}
