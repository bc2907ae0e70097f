package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle

@Composable
private fun RowScope.noteFontFormatPopupClearableRow(
    activeFormats: NoteInlineStyle,
    anchorPosition: InterfaceDropdownAnchorPosition,
    menuColors: InterfaceStyleColors,
    fontMenuExpanded: MutableState<Boolean>,
    onApplyFontFamily: (String?) -> Unit,
    availableFonts: List<String>,
) {
    // Takes an equal share of the row's width with any other weighted siblings.
    Box(modifier = Modifier.weight(1f)) {
        val activeFontFamily = rememberComposeFontFamily(activeFormats.fontFamily.orEmpty())

        FormatPopupFieldButton(
            label = activeFormats.fontFamily ?: "—",
            onClick = { setFontMenuExpanded(fontMenuExpanded, true) },
            fontFamily = activeFontFamily,
        )

        // The popup is composed only while the flag is set, so expanded is always true here and
        // dismissing removes it by clearing the flag.
        if (isFontMenuExpanded(fontMenuExpanded)) {
            InterfaceAnchoredPopupMenu(
                expanded = true,
                onDismissRequest = { setFontMenuExpanded(fontMenuExpanded, false) },
                anchorPosition = anchorPosition,
                modifier = Modifier.widthIn(max = 240.dp),
                panelColor = menuColors.panelBackground,
                panelShape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
                elevation = panelElevationDp(),
            ) {
                noteFontFormatPopupFontList(
                    activeFormats = activeFormats,
                    onApplyFontFamily = onApplyFontFamily,
                    availableFonts = availableFonts,
                    fontMenuExpanded = fontMenuExpanded,
                )
            }
        }
    }
}

@Composable
private fun noteFontFormatPopupFontList(
    activeFormats: NoteInlineStyle,
    onApplyFontFamily: (String?) -> Unit,
    availableFonts: List<String>,
    fontMenuExpanded: MutableState<Boolean>,
) {
    // Scrolls because the font list can be longer than the popup's height.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        // This row clears the font family: it applies null and shows as selected only while no
        // family is set.
        FormatPopupMenuRow(
            label = "—",
            selected = activeFormats.fontFamily == null,
            onClick = {
                onApplyFontFamily(null)
                setFontMenuExpanded(fontMenuExpanded, false)
            },
        )
        availableFonts.forEach { font ->
            key(font) {
                FormatPopupMenuRow(
                    label = font,
                    selected = font == activeFormats.fontFamily,
                    onClick = {
                        onApplyFontFamily(font)
                        setFontMenuExpanded(fontMenuExpanded, false)
                    },
                    fontFamily = rememberComposeFontFamily(font),
                )
            }
        }
    }
}

/**
 * Resets the size field to baseSize, then passes null so the explicit size is cleared rather than
 * set to that value.
 */
private fun noteFontFormatPopupSizeAction(
    baseSize: Int,
    onApplyFontSizePx: (Int?) -> Unit,
    fontSizePx: MutableState<Int>,
) {
    setFontSizePx(fontSizePx, baseSize)
    onApplyFontSizePx(null)
}
