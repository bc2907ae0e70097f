/*
 * Renders a note editor's formatting toolbar in Compose: a configurable set of formatting buttons
 * split between an inline row and an overflow popup, plus popups for font and background settings.
 * The toolbar orders the selected button ids from the arrangement and measures the free width. It
 * puts as many ids inline as fit and leaves the rest for the overflow strip. Every button click
 * goes through handleConfigurableClick. That call either runs a toggle or clear callback, or
 * writes the shared popup state to open the font or background popup. The shared popup state is
 * read by both the inline buttons and the overflow host, and only the place that owns the chosen
 * button shows the popup. Highlighting is derived from the current inline and paragraph styles,
 * and picked fonts, sizes and colours are reported through the apply callbacks.
 */
package ua.fenvovan.mp.feature.note.editor.toolbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.calculateInlineControlButtonLayout
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.input.keepSoftwareKeyboardOnInteraction
import ua.fenvovan.mp.common.ui.style.InterfaceDropdownAnchorPosition
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.domain.note.html.NoteInlineStyle
import ua.fenvovan.mp.domain.note.html.NoteListKind
import ua.fenvovan.mp.domain.note.html.NoteParagraphStyle
import ua.fenvovan.mp.domain.profile.note.NoteFormattingControlButtonArrangement
import ua.fenvovan.mp.domain.style.DayNightColor
import ua.fenvovan.mp.feature.note.notesFormattingSupportsSystemSelectionMenu
import ua.fenvovan.mp.feature.note.editor.NoteAlignToggle
import ua.fenvovan.mp.feature.note.editor.NoteFormatToggle
import ua.fenvovan.mp.feature.note.window.NoteFormattingControlButtonArrangements
import ua.fenvovan.mp.feature.note.window.noteFormattingControlButtons
import ua.fenvovan.mp.feature.note.window.noteFormattingSystemMenuButton
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_buttons_settings_cd
import ua.fenvovan.mp.shared.generated.resources.note_formatting_control_buttons_show_more_cd
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.domain.note.html.NoteTextAlign
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdownMenu
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexTwoDigitLabelWidth
import ua.fenvovan.mp.common.ui.style.InterfaceAnchoredPopupMenu
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.shared.generated.resources.item_close
import androidx.compose.foundation.background
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.gesture.repeatingPress
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import ua.fenvovan.mp.common.ui.control.WindowControlButtonIconStrip
import ua.fenvovan.mp.common.ui.control.WindowControlStripAttachedEdge
import ua.fenvovan.mp.common.ui.control.WindowControlStripTrailingAction
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import androidx.compose.foundation.border
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import ua.fenvovan.mp.common.ui.style.rememberComposeFontFamily
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ua.fenvovan.mp.common.ui.control.DayNightColorIndexDropdown

@Suppress(
    "LongMethod",
    "LongParameterList",
    "CyclomaticComplexMethod",
    "NestedBlockDepth",
    "SwallowedException",
    "TooGenericExceptionCaught",
)

// Builds the toolbar row: inline formatting buttons, the overflow button with its
// popup, and the font and background popup host.
@Composable
fun NoteFormattingToolbar(
    arrangement: NoteFormattingControlButtonArrangement,
    activeFormats: NoteInlineStyle,
    activeParagraph: NoteParagraphStyle,
    showSystemSelectionMenu: Boolean,
    availableFonts: List<String>,
    underlineColors: List<DayNightColor>,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    notesBaseFontSizeDp: Float,
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onApplyFontFamily: (String?) -> Unit,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit,
    onApplyBackgroundColor: (Int?) -> Unit,
    onClearFormatting: () -> Unit,
    onToggleSystemSelectionMenu: () -> Unit,
    onConfigure: () -> Unit,
    popupAnchorPosition: InterfaceDropdownAnchorPosition = InterfaceDropdownAnchorPosition.BELOW,
    modifier: Modifier = Modifier,
) {
    val colors = windowControlStyleColors()
    val density = LocalDensity.current
    // popupState holds which formatting popup is open, or null when none is. overflowExpandedState
    // says whether the overflow strip popup is shown, and availableWidthState holds the last
    // measured size of the inline button area. All three survive recomposition through remember
    // and are passed as holders to the helpers that change them, so a write anywhere recomposes
    // this toolbar.
    val popupState = remember { mutableStateOf<NoteFormatPopup?>(null) }
    val overflowExpandedState = remember { mutableStateOf(false) }
    val availableWidthState = remember { mutableStateOf(IntSize.Zero) }
    // When this is false, the system selection menu button is left out of the row entirely, and
    // the row starts with the overflow button.
    val systemSelectionMenuSupported = notesFormattingSupportsSystemSelectionMenu()
    // Recomputed only when the arrangement changes. The order of this list decides which ids go
    // inline first and which spill into overflow.
    val selectedIdsOrdered = remember(arrangement) {
        NoteFormattingControlButtonArrangements.orderedSelectedItemIds(arrangement)
    }
    // Built once with no keys, mapping each descriptor id to its descriptor. Ids missing from this
    // map are skipped both in the inline row and in the overflow strip.
    val buttonsById = remember {
        noteFormattingControlButtons().associateBy(WindowControlButtonDescriptor::id)
    }
    val buttonWidth = windowControlButtonWidthDp()
    // The button width in whole pixels. For example, a 40dp button at density 2.5 gives 100f.
    val buttonWidthPx = with(density) { buttonWidth.roundToPx().toFloat() }
    // Keyed on the measured size, the id count and the button width, so a resize or a changed
    // arrangement recomputes how many buttons fit. Until onSizeChanged reports the inline area's
    // size, the width passed here is 0.
    val inlineLayout = remember(availableWidthState.value, selectedIdsOrdered.size, buttonWidthPx) {
        calculateInlineControlButtonLayout(
            availableWidthState.value.width,
            selectedIdsOrdered.size,
            buttonWidthPx,
            0f,
        )
    }
    // Splits the ordered ids at buttonCount. With ids [bold, italic, font, background] and
    // buttonCount 3, bold, italic and font go inline and background goes to overflow.
    val inlineIds = selectedIdsOrdered.take(inlineLayout.buttonCount)
    val overflowIds = selectedIdsOrdered.drop(inlineLayout.buttonCount)
    // Overflow menu descriptors carry the highlighted state of their formats.
    val overflowButtons = remember(overflowIds, activeFormats, activeParagraph, buttonsById) {
        // Ids without a descriptor are dropped. Each kept descriptor is copied with highlighted
        // set from the current styles, and the list is rebuilt whenever the overflow ids or either
        // style changes.
        overflowIds.mapNotNull { id ->
            buttonsById[id]?.copy(
                highlighted = formattingButtonHighlighted(id, activeFormats, activeParagraph),
            )
        }
    }

    val showMoreLabel = stringResource(Res.string.note_formatting_control_buttons_show_more_cd)
    val configureLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)

    // A long press anywhere on the bar calls onConfigure. The empty onClick makes a plain tap on
    // the bar's background do nothing.
    val toolbarModifier = modifier
        .fillMaxWidth()
        .height(windowControlsHeightDp())
        .keepSoftwareKeyboardOnInteraction()
        .nonFocusableCombinedClickable(
            onLongClick = onConfigure,
            onClick = {},
        )

    Row(
        modifier = toolbarModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (systemSelectionMenuSupported) {
            val systemDescriptor = noteFormattingSystemMenuButton(highlighted = showSystemSelectionMenu)
            FormattingControlButton(
                imageVector = systemDescriptor.imageVector,
                contentDescription = stringResource(systemDescriptor.title),
                highlighted = showSystemSelectionMenu,
                onClick = onToggleSystemSelectionMenu,
                buttonWidth = buttonWidth,
            )
        }

        // Takes the width left after the optional system menu button. It holds the overflow button
        // first and then the measured inline area.
        Row(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Popups placed inside this Box are aligned relative to it, so both the overflow
            // strip and a hosted font or background popup open from the overflow button's
            // position.
            Box(contentAlignment = Alignment.TopStart) {
                    WindowControlTooltipBox(
                        text = showMoreLabel,
                    ) {
                        OverflowToggleButton(buttonWidth, onConfigure, overflowExpandedState, showMoreLabel, colors)
                    }
                    // The Popup exists only while the overflow is expanded. Setting the flag to
                    // false removes it from composition.
                    if (overflowExpandedState.value) {
                        val rowHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
                        // When the popup opens above the toolbar, its bottom edge aligns with the
                        // box and it moves up one row height. For BELOW, AUTO and END it aligns to
                        // the top and moves down one row height. For example, a 40dp row at
                        // density 2 gives an offset of -80px or +80px.
                        val popupAlignment = when (popupAnchorPosition) {
                            InterfaceDropdownAnchorPosition.ABOVE -> Alignment.BottomStart
                            InterfaceDropdownAnchorPosition.BELOW,
                            InterfaceDropdownAnchorPosition.AUTO,
                            InterfaceDropdownAnchorPosition.END -> Alignment.TopStart
                        }
                        val popupOffset = when (popupAnchorPosition) {
                            InterfaceDropdownAnchorPosition.ABOVE -> IntOffset(0, -rowHeightPx)
                            InterfaceDropdownAnchorPosition.BELOW,
                            InterfaceDropdownAnchorPosition.AUTO,
                            InterfaceDropdownAnchorPosition.END -> IntOffset(0, rowHeightPx)
                        }
                        Popup(
                            alignment = popupAlignment,
                            offset = popupOffset,
                            // Focusable, so the outside tap that dismisses the popup is consumed
                            // and does not also reach the overflow button.
                            properties = PopupProperties(focusable = true),
                            onDismissRequest = {
                                overflowExpandedState.value = false
                            },
                        ) {
                            // The strip gets the live state holders, so its clicks can close the
                            // overflow and open the font or background popup in one step.
                            ConfigurableButtonStrip(
                                overflowButtons = overflowButtons,
                                density = density,
                                onToggleFormat = onToggleFormat,
                                onToggleList = onToggleList,
                                onToggleAlign = onToggleAlign,
                                onClearFormatting = onClearFormatting,
                                configureLabel = configureLabel,
                                onConfigure = onConfigure,
                                controlColors = colors,
                                popupAnchorPosition = popupAnchorPosition,
                                availableSize = availableWidthState,
                                buttonWidth = buttonWidth,
                                overflowExpanded = overflowExpandedState,
                                popup = popupState,
                            )
                        }
                    }
                // Font and background popups are hosted here when their buttons are not shown inline.
                val activePopup = popupState.value
                // For example, popup FONT with "font" in overflow gives true, and the popup opens
                // here. If "font" is inline, this gives false, so only the inline button's own
                // popup is shown and never two copies.
                val hostPopup = activePopup != null && !(
                    (activePopup == NoteFormatPopup.FONT && inlineIds.contains("font")) ||
                        (activePopup == NoteFormatPopup.BACKGROUND && inlineIds.contains("background"))
                )
                if (hostPopup) {
                    FormattingPopupHost(
                        popup = activePopup,
                        activeFormats = activeFormats,
                        availableFonts = availableFonts,
                        underlineColors = underlineColors,
                        annotationCategoryColors = annotationCategoryColors,
                        useNightMode = useNightMode,
                        notesBaseFontSizeDp = notesBaseFontSizeDp,
                        anchorPosition = popupAnchorPosition,
                        onDismiss = { popupState.value = null },
                        onApplyFontFamily = onApplyFontFamily,
                        onApplyFontSizePx = onApplyFontSizePx,
                        onApplyFontColor = onApplyFontColor,
                        onApplyBackgroundColor = onApplyBackgroundColor,
                    )
                }
            }

            // The size of this box comes from weight(1f), not from the buttons inside it. Its
            // reported size feeds availableWidthState and then inlineLayout, so a change in the
            // button count does not change the measured width.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .onSizeChanged { availableWidthState.value = it },
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    modifier = Modifier.fillMaxHeight(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ids with no descriptor are skipped. Each inline click is routed through
                    // handleConfigurableClick, with popupState as the target for font and
                    // background.
                    inlineIds.forEach { id ->
                        val buttonDescriptor = buttonsById[id] ?: return@forEach
                        FormattingToolbarConfigurableButton(
                            id = id,
                            descriptor = buttonDescriptor,
                            activeFormats = activeFormats,
                            activeParagraph = activeParagraph,
                            popup = popupState.value,
                            onPopupChange = { popupState.value = it },
                            availableFonts = availableFonts,
                            underlineColors = underlineColors,
                            annotationCategoryColors = annotationCategoryColors,
                            useNightMode = useNightMode,
                            notesBaseFontSizeDp = notesBaseFontSizeDp,
                            popupAnchorPosition = popupAnchorPosition,
                            buttonWidth = buttonWidth,
                            onClick = {
                                handleConfigurableClick(
                                    id = id,
                                    onToggleFormat = onToggleFormat,
                                    onToggleList = onToggleList,
                                    onToggleAlign = onToggleAlign,
                                    onClearFormatting = onClearFormatting,
                                    popup = popupState,
                                )
                            },
                            onApplyFontFamily = onApplyFontFamily,
                            onApplyFontSizePx = onApplyFontSizePx,
                            onApplyFontColor = onApplyFontColor,
                            onApplyBackgroundColor = onApplyBackgroundColor,
                        )
                    }
                }
            }
        }
    }
}

// Shows the formatting popup selected by [popup] and forwards the style state to it;
// shows nothing when no popup is selected.
@Composable
private fun FormattingPopupHost(
  popup: NoteFormatPopup?,
  activeFormats: NoteInlineStyle,
  availableFonts: List<String>,
  underlineColors: List<DayNightColor>,
  annotationCategoryColors: List<DayNightColor>,
  useNightMode: Boolean,
  notesBaseFontSizeDp: Float,
  anchorPosition: InterfaceDropdownAnchorPosition,
  onDismiss: () -> Unit,
  onApplyFontFamily: (String?) -> Unit,
  onApplyFontSizePx: (Int?) -> Unit,
  onApplyFontColor: (Int?) -> Unit,
  onApplyBackgroundColor: (Int?) -> Unit,
) {
  // FONT gets the underline palette for text colour, and BACKGROUND gets the annotation category
  // palette. Both receive the same onDismiss, which is their only way to reset the popup
  // selection.
  when (popup) {
    null -> Unit
    NoteFormatPopup.FONT ->
      NoteFontFormatPopup(
        activeFormats = activeFormats,
        availableFonts = availableFonts,
        underlineColors = underlineColors,
        useNightMode = useNightMode,
        notesBaseFontSizeDp = notesBaseFontSizeDp,
        anchorPosition = anchorPosition,
        onDismiss = onDismiss,
        onApplyFontFamily = onApplyFontFamily,
        onApplyFontSizePx = onApplyFontSizePx,
        onApplyFontColor = onApplyFontColor,
      )
    NoteFormatPopup.BACKGROUND ->
      NoteBackgroundFormatPopup(
        activeFormats = activeFormats,
        annotationCategoryColors = annotationCategoryColors,
        useNightMode = useNightMode,
        anchorPosition = anchorPosition,
        onDismiss = onDismiss,
        onApplyBackgroundColor = onApplyBackgroundColor,
      )
  }
}

/**
 * Draws one inline toolbar button from its descriptor. Only the font and background ids get a
 * colour swatch and a wrapping Box that can also host their popup; every other id draws a plain
 * button.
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
    onApplyFontFamily: (String?) -> Unit,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit,
    onApplyBackgroundColor: (Int?) -> Unit,
) {
    val title = stringResource(descriptor.title)
    val highlighted = formattingButtonHighlighted(id, activeFormats, activeParagraph)
    // The swatch uses the selection's text colour for font and its background colour for
    // background. Any other id gets null, so no swatch bar is drawn.
    val swatchArgb = when (id) {
        "font" -> activeFormats.colorArgb
        "background" -> activeFormats.backgroundArgb
        else -> null
    }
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
                // remember returns the same dismiss lambda for as long as onPopupChange is the
                // same instance. Dismissing writes null, which closes whichever popup is open.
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
 * Maps a button id to whether the current selection has that format. The font button is
 * highlighted when any of colour, family or size is set. Ids with no branch, such as
 * clear_formatting, are never highlighted.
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

/**
 * Wraps a formatting button in a tooltip that shows its content description and draws it with the
 * current window control colours.
 */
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

/**
 * The menu is always composed as expanded; the caller removes it by clearing the popup state
 * through onDismiss.
 */
@Composable
private fun NoteFontFormatPopup(
    activeFormats: NoteInlineStyle,
    availableFonts: List<String>,
    underlineColors: List<DayNightColor>,
    useNightMode: Boolean,
    notesBaseFontSizeDp: Float,
    anchorPosition: InterfaceDropdownAnchorPosition,
    onDismiss: () -> Unit,
    onApplyFontFamily: (String?) -> Unit,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit
) {
    val menuColors = interfaceStyleColors()
    // The base size is the notes setting truncated and clamped. For example, 16.7 gives 16, 5
    // gives 8 and 100 gives 72.
    val baseSize = notesBaseFontSizeDp.toInt().coerceIn(8, 72)
    // The shown size starts at the selection's explicit size, or at the base size when none is
    // set. It is reset whenever either key changes, for example when the selection moves to text
    // of another size.
    val fontSizeState = remember(activeFormats.fontSizePx, baseSize) {
        mutableStateOf(activeFormats.fontSizePx ?: baseSize)
    }
    val fontMenuExpandedState = remember { mutableStateOf(false) }
    // This is the 1-based palette position of the current text colour, or 0 when the colour is
    // unset or not in the palette.
    val colorIndex = colorIndexOf(activeFormats.colorArgb, underlineColors, useNightMode)

    InterfaceAnchoredPopupMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        anchorPosition = anchorPosition,
        modifier = Modifier.wrapContentWidth(),
        containerColor = menuColors.panelBackground,
        shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
        elevation = panelElevationDp()
    ) {
        noteFontFormatPopupContent(
            onApplyFontFamily,
            fontSizeState,
            baseSize,
            onApplyFontSizePx,
            onApplyFontColor,
            activeFormats,
            anchorPosition,
            menuColors,
            fontMenuExpandedState,
            availableFonts,
            underlineColors,
            colorIndex,
            useNightMode
        )
    }
}

/**
 * Lays out one popup row across the full width: the clear button first, then the caller's content.
 */
@Composable
private fun FormatPopupClearableRow(
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FormatPopupClearButton(onClick = onClear)
        content()
    }
}

@Suppress(
    "LongParameterList",
    "SwallowedException",
    "TooGenericExceptionCaught",
)

/**
 * Shows the background palette dropdown, already open. Picking an entry applies that entry's day
 * or night colour, chosen by useNightMode.
 */
@Composable
private fun NoteBackgroundFormatPopup(
    activeFormats: NoteInlineStyle,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    anchorPosition: InterfaceDropdownAnchorPosition,
    onDismiss: () -> Unit,
    onApplyBackgroundColor: (Int?) -> Unit
) {
    val oneBasedIndex = colorIndexOf(activeFormats.backgroundArgb, annotationCategoryColors, useNightMode)
    val labelWidth = DayNightColorIndexTwoDigitLabelWidth
    // The menu works with 0-based indices; nothing is selected when no color matched.
    val selectedIndex = if (oneBasedIndex > 0) oneBasedIndex - 1 else null
    // Remembered with the callback, palette and mode as keys, so the selection lambda is rebuilt
    // when any of them changes. For example, oneBasedIndex 3 is the third palette colour, so
    // selectedIndex is 2.
    val onSelect = remember(onApplyBackgroundColor, annotationCategoryColors, useNightMode) {
        { index: Int ->
            applyBackgroundColor(onApplyBackgroundColor, annotationCategoryColors, useNightMode, index)
        }
    }

    // The arguments are passed by position, so their order must match the dropdown's parameter
    // list.
    DayNightColorIndexDropdownMenu(
        true,
        onDismiss,
        annotationCategoryColors,
        99,
        labelWidth,
        selectedIndex,
        onSelect,
        anchorPosition
    )
}

// Two popup buttons: a clear button drawn as a close icon,
// and a labelled field button with a trailing expand icon.
@Composable
private fun FormatPopupClearButton(onClick: () -> Unit) {
    val colors = interfaceStyleColors()
    // A square area one control-button width on each side, clipped to the rounded corner shape
    // used by the toolbar buttons.
    Box(
        modifier = Modifier
            .size(windowControlButtonWidthDp())
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.close,
            contentDescription = stringResource(Res.string.item_close),
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.ancillaryText,
        )
    }
}

@Composable
private fun FormatPopupFieldButton(
    label: String,
    onClick: () -> Unit,
    fontFamily: FontFamily? = null,
) {
    val colors = interfaceStyleColors()
    // The row is at least one control-button width tall. The padding comes after the click
    // modifier, so the padded edges still respond to taps.
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = windowControlButtonWidthDp())
        .nonFocusableClickable(onClick = onClick)
        .padding(horizontal = UiDimensions.spaceSm)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // The label takes all spare width and is limited to one line, which keeps the trailing
        // expand icon in the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colors.secondaryActionForeground,
            fontFamily = fontFamily,
            maxLines = 1,
        )
        Icon(
            imageVector = FenvoVanIcons.expandMore,
            contentDescription = null,
            modifier = Modifier.size(UiDimensions.smallIconSize),
            tint = colors.secondaryActionForeground,
        )
    }
}

/**
 * A step button whose press handling comes from repeatingPress with the enabled flag. When
 * disabled, its label switches to the ancillary text colour.
 */
@Composable
private fun FormatPopupStepButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    val interfaceColors = interfaceStyleColors()
    Box(
        modifier = Modifier
            .size(windowControlButtonWidthDp())
            .repeatingPress(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) interfaceColors.secondaryActionForeground else interfaceColors.ancillaryText,
        )
    }
}

@Composable
private fun FormatPopupMenuRow(label: String, selected: Boolean, onClick: () -> Unit, fontFamily: FontFamily? = null) {
    val interfaceColors = interfaceStyleColors()
    // Selected rows get the selection background. The background is applied before the padding, so
    // it fills the whole row including the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .nonFocusableClickable(onClick = onClick)
            .background(if (selected) interfaceColors.selectionBackground else Color.Transparent)
            .padding(horizontal = UiDimensions.spaceSm, vertical = UiDimensions.spaceXs),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = interfaceColors.secondaryActionForeground,
            fontFamily = fontFamily,
        )
    }
}

// Palette entries are 1-based; 0 means no matching palette colour.
private fun colorIndexOf(argb: Int?, palette: List<DayNightColor>, useNightMode: Boolean): Int {
    if (argb == null) return 0
    // Only the RGB bits are compared, so a colour with a different alpha still matches, and the
    // first matching entry wins when several resolve to the same RGB. For example, argb 0x800000FF
    // against a palette whose second entry resolves to 0xFF0000FF gives index 1, and the function
    // returns 2.
    val index = palette.indexOfFirst { (it.resolveArgb(useNightMode).toInt() and 0x00FFFFFF) == (argb and 0x00FFFFFF) }
    return if (index >= 0) index + 1 else 0
}

/**
 * Dispatches a button id. Format, list and alignment ids call their toggle callbacks, font and
 * background open their popup by writing the shared state, and clear_formatting clears. Any other
 * id does nothing. Clicking font while its popup is open writes the same value again, so the popup
 * stays open rather than toggling.
 */
private fun handleConfigurableClick(
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
    popup: MutableState<NoteFormatPopup?>,
    id: String,
) {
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

/**
 * These accessors read or write the holder passed in. A write recomposes every composable that
 * reads that state.
 */
private fun getFontSizePx(fontSizePx: MutableState<Int>): Int {
    return fontSizePx.value
}

private fun setFontSizePx(fontSizePx: MutableState<Int>, value: Int) {
    fontSizePx.value = value
}

private fun isFontMenuExpanded(fontMenuExpanded: MutableState<Boolean>): Boolean {
    return fontMenuExpanded.value
}

/**
 * Writing false closes the nested font family menu, and writing true opens it.
 */
private fun setFontMenuExpanded(fontMenuExpanded: MutableState<Boolean>, value: Boolean) {
    fontMenuExpanded.value = value
}

/**
 * Draws the overflow button at the shared button width and full toolbar height. A tap flips the
 * expanded state, and a long press calls onConfigure, like a long press on the bar itself.
 */
@Composable
private fun OverflowToggleButton(
    buttonWidth: Dp,
    onConfigure: () -> Unit,
    overflowExpanded: MutableState<Boolean>,
    showMoreLabel: String,
    controlColors: InterfaceStyleColors,
) {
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

/**
 * Fills the overflow popup with the overflow buttons and a trailing reorder action. Every click
 * first closes the overflow and then runs its action, so a font or background click ends with only
 * that popup open, hosted next to the overflow button.
 */
@Composable
private fun ConfigurableButtonStrip(
    overflowButtons: List<WindowControlButtonDescriptor>,
    density: Density,
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
    popup: MutableState<NoteFormatPopup?>,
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
        // For example, a measured width of 150px with 40dp buttons at density 2 gives max(150,
        // 320) = 320px.
        availableSize.value.width.coerceAtLeast((buttonWidth * 4).roundToPx())
    }
    WindowControlButtonIconStrip(
        buttons = overflowButtons,
        availableWidthPx = availableWidthPx,
        onButtonClick = { id ->
            overflowExpanded.value = false
            handleConfigurableClick(onToggleFormat, onToggleList, onToggleAlign, onClearFormatting, popup, id)
        },
        trailingActions = listOf(
            WindowControlStripTrailingAction(
                icon = FenvoVanIcons.reorder,
                label = configureLabel,
                onClick = {
                    overflowExpanded.value = false
                    onConfigure()
                },
            ),
        ),
        attachedEdge = when (popupAnchorPosition) {
            // The strip attaches by its bottom edge when the popup opens above the toolbar and by
            // its top edge otherwise, matching the alignment the toolbar gives its Popup.
            InterfaceDropdownAnchorPosition.ABOVE -> WindowControlStripAttachedEdge.Bottom
            InterfaceDropdownAnchorPosition.BELOW,
            InterfaceDropdownAnchorPosition.AUTO,
            InterfaceDropdownAnchorPosition.END,
            -> WindowControlStripAttachedEdge.Top
        },
        colors = controlColors,
    )
}

/**
 * Writes the argument into the receiving state.
 */
private fun MutableState<IntSize>.onAvailableSizeChanged(it: IntSize) {
    value = it
}

/**
 * Writes the chosen popup into the receiving state, which opens that popup wherever the state is
 * read.
 */
private fun MutableState<NoteFormatPopup?>.onPopupChanged(it: NoteFormatPopup) {
    value = it
}

/**
 * Routes an item id through handleConfigurableClick, using the receiving state as the popup target
 * for font and background.
 */
private fun MutableState<NoteFormatPopup?>.onPopupItemClick(
    id: String,
    onToggleFormat: (NoteFormatToggle) -> Unit,
    onToggleList: (NoteListKind) -> Unit,
    onToggleAlign: (NoteAlignToggle) -> Unit,
    onClearFormatting: () -> Unit,
) {
    handleConfigurableClick(
        onToggleFormat = onToggleFormat,
        onToggleList = onToggleList,
        onToggleAlign = onToggleAlign,
        onClearFormatting = onClearFormatting,
        popup = this,
        id = id,
    )
}

/**
 * The font family field shows the active family name in its own font, or a dash when none is set,
 * and a tap opens a nested menu of families. The Box takes the row's spare width and anchors that
 * nested menu, which is capped at 240dp wide.
 */
@Composable
private fun RowScope.noteFontFormatPopupClearableRow(
    activeFormats: NoteInlineStyle,
    anchorPosition: InterfaceDropdownAnchorPosition,
    menuColors: InterfaceStyleColors,
    fontMenuExpanded: MutableState<Boolean>,
    onApplyFontFamily: (String?) -> Unit,
    availableFonts: List<String>,
) {
    Box(modifier = Modifier.weight(1f)) {
        val activeFontFamily = rememberComposeFontFamily(activeFormats.fontFamily.orEmpty())

        FormatPopupFieldButton(
            label = activeFormats.fontFamily ?: "—",
            onClick = { setFontMenuExpanded(fontMenuExpanded, true) },
            fontFamily = activeFontFamily,
        )

        if (isFontMenuExpanded(fontMenuExpanded)) {
            InterfaceAnchoredPopupMenu(
                expanded = true,
                onDismissRequest = { setFontMenuExpanded(fontMenuExpanded, false) },
                anchorPosition = anchorPosition,
                modifier = Modifier.widthIn(max = 240.dp),
                containerColor = menuColors.panelBackground,
                shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius),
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

/**
 * A scrollable list that starts with a dash entry to clear the family, followed by one row per
 * available font drawn in that font. Each pick applies the family and then closes the menu. A row
 * is marked selected only when it equals the active family exactly.
 */
@Composable
private fun noteFontFormatPopupFontList(
    activeFormats: NoteInlineStyle,
    onApplyFontFamily: (String?) -> Unit,
    availableFonts: List<String>,
    fontMenuExpanded: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        FormatPopupMenuRow(
            label = "—",
            selected = activeFormats.fontFamily == null,
            onClick = {
                onApplyFontFamily(null)
                setFontMenuExpanded(fontMenuExpanded, false)
            },
        )
        // key(font) ties each row's remembered font family to its font name, so the remembered
        // value follows the font if the list is reordered.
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
 * The clear action for the size row puts the shown size back to the base size and applies null, so
 * the selection no longer carries an explicit size.
 */
private fun noteFontFormatPopupSizeAction(
    baseSize: Int,
    onApplyFontSizePx: (Int?) -> Unit,
    fontSizePx: MutableState<Int>,
) {
    setFontSizePx(fontSizePx, baseSize)
    onApplyFontSizePx(null)
}

// Content of the font size row: - / + steppers around the current size.
// Each tap moves the size by one within 8..72; a size equal to the base size
// is applied as null.
@Composable
private fun RowScope.NoteFontSizeRowContent(
    fontSizePxState: MutableState<Int>,
    onApplyFontSizePx: (Int?) -> Unit,
    baseSize: Int,
    menuColors: InterfaceStyleColors,
) {
    // This delegated property works on the shared holder, so steps here and the row's clear action
    // change the same value.
    var fontSizePx by fontSizePxState
    Row(
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with base 16 and shown 17, minus makes 16, which equals the base, so null
        // is applied. At 8 the button is disabled, and coerceAtLeast also keeps the value at 8.
        FormatPopupStepButton(
            label = "\u2212",
            onClick = {
                val next = (fontSizePx - 1).coerceAtLeast(8)
                fontSizePx = next
                onApplyFontSizePx(next.takeIf { it != baseSize })
            },
            enabled = fontSizePx > 8,
        )
        Text(
            text = fontSizePx.toString(),
            modifier = Modifier.widthIn(min = 28.dp),
            color = menuColors.foreground,
        )
        // For example, with base 16 and shown 16, plus makes 17 and applies 17. At 72 the button
        // is disabled, and coerceAtMost keeps the value at 72.
        FormatPopupStepButton(
            label = "+",
            onClick = {
                val next = (fontSizePx + 1).coerceAtMost(72)
                fontSizePx = next
                onApplyFontSizePx(next.takeIf { it != baseSize })
            },
            enabled = fontSizePx < 72,
        )
    }
}

// Content of the font colour row. The colour index is 1-based; 0 means no colour.
@Composable
private fun RowScope.NoteFontColorRowContent(
    underlineColors: List<DayNightColor>,
    colorIndex: Int,
    onApplyFontColor: (Int) -> Unit,
    useNightMode: Boolean,
    anchorPosition: InterfaceDropdownAnchorPosition,
) {
    // The 1-based index becomes the dropdown's 0-based selection, or null when it is 0. A pick
    // applies the palette entry's resolved day or night colour as an Int.
    DayNightColorIndexDropdown(
        indexLabelColumnWidth = DayNightColorIndexTwoDigitLabelWidth,
        maxColorCount = 99,
        colors = underlineColors,
        selectedColorIndex = colorIndex.takeIf { it > 0 }?.let { it - 1 },
        onColorIndexSelected = { index ->
            onApplyFontColor(underlineColors[index].resolveArgb(useNightMode).toInt())
        },
        anchorPosition = anchorPosition,
    )
}

// Content of the font format popup: font family, font size and font colour rows,
// each with a button that clears the corresponding formatting.
@Composable
private fun noteFontFormatPopupContent(
    onApplyFontFamily: (String?) -> Unit,
    fontSizePxState: MutableState<Int>,
    baseSize: Int,
    onApplyFontSizePx: (Int?) -> Unit,
    onApplyFontColor: (Int?) -> Unit,
    activeFormats: NoteInlineStyle,
    anchorPosition: InterfaceDropdownAnchorPosition,
    menuColors: InterfaceStyleColors,
    fontMenuExpandedState: MutableState<Boolean>,
    availableFonts: List<String>,
    underlineColors: List<DayNightColor>,
    colorIndex: Int,
    useNightMode: Boolean,
) {
    // The popup's width is held between 160dp and 280dp. Each row's clear button resets only that
    // row: the family to null, the size to the base, and the colour to null.
    Column(
        modifier = Modifier
            .padding(UiDimensions.spaceSm)
            .widthIn(min = 160.dp, max = 280.dp),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        FormatPopupClearableRow(onClear = { onApplyFontFamily(null) }) {
            noteFontFormatPopupClearableRow(
                activeFormats,
                anchorPosition,
                menuColors,
                fontMenuExpandedState,
                onApplyFontFamily,
                availableFonts
            )
        }
        // Only the size clear also resets local state, because the shown size is held here, while
        // the family and colour rows read straight from activeFormats.
        FormatPopupClearableRow(onClear = { noteFontFormatPopupSizeAction(baseSize, onApplyFontSizePx, fontSizePxState) }) {
            NoteFontSizeRowContent(fontSizePxState, onApplyFontSizePx, baseSize, menuColors)
        }
        FormatPopupClearableRow(onClear = { onApplyFontColor(null) }) {
            NoteFontColorRowContent(underlineColors, colorIndex, onApplyFontColor, useNightMode, anchorPosition)
        }
    }
}

// Applies the background colour of the annotation category at the given index.
private fun applyBackgroundColor(
    onApplyBackgroundColor: (Int?) -> Unit,
    annotationCategoryColors: List<DayNightColor>,
    useNightMode: Boolean,
    index: Int,
) {
    // The index must lie inside the palette, since the list is accessed directly. The applied
    // value is the day or night variant, picked by useNightMode and converted to Int.
    onApplyBackgroundColor(annotationCategoryColors[index].resolveArgb(useNightMode).toInt())
}

// Content of a toolbar button: the icon tinted for its highlighted state and, for the font and
// background buttons, a colour swatch bar under it.
@Composable
private fun FormattingControlButtonContent(
    imageVector: ImageVector,
    contentDescription: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    buttonWidth: Dp,
    controlColors: InterfaceStyleColors,
    swatchArgb: Int?,
) {
    // A fixed-width, full-height button area with rounded clipping; the click handler does not
    // take focus.
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                modifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = controlColors.windowControlButtonContentColor(highlighted = highlighted),
            )
            // The swatch bar is 3dp high and as wide as the icon. Color(Int) reads swatchArgb as
            // ARGB, so the stored alpha also shows.
            if (swatchArgb != null) {
                Box(
                    modifier = Modifier
                        .width(UiDimensions.windowHeaderIconSize.scaledByInterface())
                        .height(3.dp)
                        .background(Color(swatchArgb)),
                )
            }
        }
    }
}
