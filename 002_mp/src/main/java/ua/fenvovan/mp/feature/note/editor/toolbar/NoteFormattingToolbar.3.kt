package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.note.html.NoteParagraphStyle
import ua.fenvovan.mp.domain.note.html.NoteTextAlign
import ua.fenvovan.mp.domain.style.DayNightColor

/**
 * Ids are matched as plain strings, so each id here must match those in
 * formattingButtonHighlighted.
 */
@Composable
private fun FormattingToolbarConfigurableButton(
    id: String,
    descriptor: WindowControlButtonDescriptor,
    activeFormats: NoteInlineStyle,
    activeParagraph: NoteParagraphStyle,
    popup: NoteFormatPopup?,
    onPopupChange: (NoteFormatPopup?) -> Unit,
    availableFonts: List<String>,
    underlineColors: List<DayNightColor>,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    notesBaseFontSizeDp: Float,
    popupAnchorPosition: InterfaceDropdownAnchorPosition,
    buttonWidth: Dp,
    onClick: () -> Unit,
    onApplyFontFamily: (String) -> Unit,
    onApplyFontSizePx: (Int) -> Unit,
    onApplyFontColor: (Int) -> Unit,
    onApplyBackgroundColor: (Int) -> Unit,
) {
    val title = stringResource(descriptor.title)
    val highlighted = formattingButtonHighlighted(id, activeFormats, activeParagraph)
    // Only the font and background buttons get a colour swatch. For the font button it is the text
    // colour, not the family or size. Every other id passes null.
    val swatchArgb = when (id) {
        "font" -> activeFormats.colorArgb
        "background" -> activeFormats.backgroundArgb
        else -> null
    }
    // Only these two ids own a popup. They share a Box with their button so the popup host is laid
    // out with the button it belongs to.
    if (id == "font" || id == "background") {
        Box {
            FormattingControlButton(
                descriptor.imageVector,
                title,
                highlighted,
                onClick,
                buttonWidth,
                swatchArgb,
            )
            // The popup is shown only under the button that owns it
            if ((id == "font" && popup == NoteFormatPopup.FONT) ||
                (id == "background" && popup == NoteFormatPopup.BACKGROUND)
            ) {
                // The remembered dismiss lambda is rebuilt only when onPopupChange changes, so the
                // popup host gets the same close callback across recompositions. Closing always
                // sets the popup to null rather than switching to another popup.
                FormattingPopupHost(
                    popup,
                    activeFormats,
                    availableFonts,
                    underlineColors,
                    annotationCategoryColors,
                    useNightMode,
                    notesBaseFontSizeDp,
                    popupAnchorPosition,
                    remember(onPopupChange) { { onPopupChange(null) } },
                    onApplyFontFamily,
                    onApplyFontSizePx,
                    onApplyFontColor,
                    onApplyBackgroundColor,
                )
            }
        }
    } else {
        FormattingControlButton(
            descriptor.imageVector,
            title,
            highlighted,
            onClick,
            buttonWidth,
        )
    }
}

/**
 * Any id not listed here, including a misspelled one, is never highlighted. "font" lights up when
 * any of colour, family or size is set, so a size-only style still marks the button.
 */
private fun formattingButtonHighlighted(
    id: String,
    activeFormats: NoteInlineStyle,
    activeParagraph: NoteParagraphStyle,
): Boolean = when (id) {
    "align_left" -> activeParagraph.alignment == NoteTextAlign.LEFT
    "align_center" -> activeParagraph.alignment == NoteTextAlign.CENTER
    "align_right" -> activeParagraph.alignment == NoteTextAlign.RIGHT
    "bullet" -> activeParagraph.listKind == NoteListKind.BULLET
    "number" -> activeParagraph.listKind == NoteListKind.NUMBER
    "bold" -> activeFormats.bold
    "italic" -> activeFormats.italic
    "underline" -> activeFormats.underline
    "strikethrough" -> activeFormats.strikethrough
    "superscript" -> activeFormats.superscript
    "subscript" -> activeFormats.subscript
    "font" -> activeFormats.colorArgb != null ||
        activeFormats.fontFamily != null ||
        activeFormats.fontSizePx != null
    "background" -> activeFormats.backgroundArgb != null
    else -> false
}

@Composable
private fun FormattingControlButton(
    imageVector: ImageVector,
    contentDescription: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    buttonWidth: Dp,
    swatchArgb: Int? = null,
) {
    val controlColors = windowControlStyleColors()
    // The tooltip reuses the content description, so both always show the same title.
    WindowControlTooltipBox(contentDescription) {
        FormattingControlButtonContent(
            imageVector = imageVector,
            contentDescription = contentDescription,
            highlighted = highlighted,
            onClick = onClick,
            buttonWidth = buttonWidth,
            controlColors = controlColors,
            swatchArgb = swatchArgb,
        )
    }
}
