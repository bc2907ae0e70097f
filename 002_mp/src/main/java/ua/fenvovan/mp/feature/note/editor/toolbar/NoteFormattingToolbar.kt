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
    onApplyFontFamily: (String) -> Unit,
    onApplyFontSizePx: (Int) -> Unit,
    onApplyFontColor: (Int) -> Unit,
    onApplyBackgroundColor: (Int) -> Unit,
    onClearFormatting: () -> Unit,
    onToggleSystemSelectionMenu: () -> Unit,
    onConfigure: () -> Unit,
    popupAnchorPosition: InterfaceDropdownAnchorPosition = InterfaceDropdownAnchorPosition.BELOW,
    modifier: Modifier = Modifier,
) {
    val colors = windowControlStyleColors()
    val density = LocalDensity.current
    // Null means no font or background popup is open. One shared value lets only one popup be open
    // at a time, whether it was opened inline or from overflow.
    val popupState = remember { mutableStateOf<NoteFormatPopup?>(null) }
    val overflowExpandedState = remember { mutableStateOf(false) }
    val availableWidthState = remember { mutableStateOf(IntSize.Zero) }
    val systemSelectionMenuSupported = notesFormattingSupportsSystemSelectionMenu()
    // This is recomputed only when the arrangement changes.
    val selectedIdsOrdered = remember(arrangement) {
        NoteFormattingControlButtonArrangements.orderedSelectedItemIds(arrangement)
    }
    // With no keys, the descriptor map is built once and kept while this composable stays in the
    // composition.
    val buttonsById = remember {
        noteFormattingControlButtons().associateBy(WindowControlButtonDescriptor::id)
    }
    val buttonWidth = windowControlButtonWidthDp()
    // The width is rounded to whole pixels so the layout divides the measured pixel width by the
    // size each button actually gets.
    val buttonWidthPx = with(density) { buttonWidth.roundToPx().toFloat() }
    // The width stays IntSize.Zero until the box at the end of the row reports its size. The split
    // is then computed again with the measured width. The last argument, 0f, is the spacing
    // between buttons.
    val inlineLayout = remember(availableWidthState.value, selectedIdsOrdered.size, buttonWidthPx) {
        calculateInlineControlButtonLayout(
            availableWidthState.value.width,
            selectedIdsOrdered.size,
            buttonWidthPx,
            0f,
        )
    }
    // The selected ids keep their order. The first buttonCount go inline and the rest go to the
    // overflow menu. For example, 8 selected with buttonCount 5 gives 5 inline and 3 in overflow.
    // A count above the list size puts every id inline and leaves the overflow empty.
    val inlineIds = selectedIdsOrdered.take(inlineLayout.buttonCount)
    val overflowIds = selectedIdsOrdered.drop(inlineLayout.buttonCount)
    // Overflow menu descriptors carry the highlighted state of their formats.
    val overflowButtons = remember(overflowIds, activeFormats, activeParagraph, buttonsById) {
        // Ids with no descriptor are dropped, so a stale id in the arrangement never shows up in
        // the menu.
        overflowIds.mapNotNull { id ->
            buttonsById[id]?.copy(
                selected = formattingButtonHighlighted(id, activeFormats, activeParagraph),
            )
        }
    }

    val showMoreLabel = stringResource(Res.string.note_formatting_control_buttons_show_more_cd)
    val configureLabel = stringResource(Res.string.bible_window_control_buttons_settings_cd)

    // A long press anywhere on the toolbar that no button consumes opens configuration. The empty
    // onClick is there only so the modifier can take a long click.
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
        // The system selection menu toggle appears only where the platform supports it. It sits
        // before the inner row, so its width is never part of the measured space.
        if (systemSelectionMenuSupported) {
            val systemDescriptor = noteFormattingSystemMenuButton(showSystemSelectionMenu = showSystemSelectionMenu)
            FormattingControlButton(
                imageVector = systemDescriptor.imageVector,
                title = stringResource(systemDescriptor.title),
                selected = showSystemSelectionMenu,
                onClick = onToggleSystemSelectionMenu,
                buttonWidth = buttonWidth,
            )
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                    WindowControlTooltipBox(
                        tooltipText = showMoreLabel,
                    ) {
                        tooltipContent(buttonWidth, onConfigure, overflowExpandedState, showMoreLabel, colors)
                    }
                    if (overflowExpandedState.value) {
                        // The row height is read in pixels because the popup offset is an
                        // IntOffset.
                        val rowHeightPx = with(density) { windowControlsHeightDp().roundToPx() }
                        // ABOVE pins the popup's bottom to the anchor. Every other position is
                        // treated as below.
                        val popupAlignment = when (popupAnchorPosition) {
                            InterfaceDropdownAnchorPosition.ABOVE -> Alignment.BottomStart
                            InterfaceDropdownAnchorPosition.BELOW,
                            InterfaceDropdownAnchorPosition.AUTO,
                            InterfaceDropdownAnchorPosition.END -> Alignment.TopStart
                        }
                        // The shift is one toolbar row. With a 48 px row, ABOVE gives (0, -48) and
                        // the others give (0, 48).
                        val popupOffset = when (popupAnchorPosition) {
                            InterfaceDropdownAnchorPosition.ABOVE -> IntOffset(0, -rowHeightPx)
                            InterfaceDropdownAnchorPosition.BELOW,
                            InterfaceDropdownAnchorPosition.AUTO,
                            InterfaceDropdownAnchorPosition.END -> IntOffset(0, rowHeightPx)
                        }
                        Popup(
                            alignment = popupAlignment,
                            offset = popupOffset,
                            onDismissRequest = {
                                overflowExpandedState.value = false
                            },
                        ) {
                            overflowMenuContent(
                                overflowButtons = overflowButtons,
                                density = density,
                                onToggleFormat = onToggleFormat,
                                onToggleList = onToggleList,
                                onToggleAlign = onToggleAlign,
                                onClearFormatting = onClearFormatting,
                                configureLabel = configureLabel,
                                onConfigure = onConfigure,
                                colors = colors,
                                popupAnchorPosition = popupAnchorPosition,
                                availableWidthState = availableWidthState,
                                buttonWidth = buttonWidth,
                                overflowExpandedState = overflowExpandedState,
                                popupState = popupState,
                            )
                        }
                    }
                // Font and background popups are hosted here when their buttons are not shown inline.
                val activePopup = popupState.value
                // A Font or Background popup is hosted here only while its button is not inline,
                // for example after it was opened from the overflow menu. When the button is
                // inline, it gets popupState.value itself, so hosting it here as well would show
                // it twice.
                val hostPopup = activePopup != null && !(
                    (activePopup == NoteFormatPopup.Font && inlineIds.contains("font")) ||
                        (activePopup == NoteFormatPopup.Background && inlineIds.contains("background"))
                )
                if (hostPopup) {
                    FormattingPopupHost(
                        popup = activePopup,
                        style = activeFormats,
                        availableFonts = availableFonts,
                        underlineColors = underlineColors,
                        annotationCategoryColors = annotationCategoryColors,
                        useNightMode = useNightMode,
                        notesBaseFontSizeDp = notesBaseFontSizeDp,
                        position = popupAnchorPosition,
                        onDismiss = { popupState.value = null },
                        onApplyFontFamily = onApplyFontFamily,
                        onApplyFontSizePx = onApplyFontSizePx,
                        onApplyFontColor = onApplyFontColor,
                        onApplyBackgroundColor = onApplyBackgroundColor,
                    )
                }
            }

            // This box shares the inner row's width, after the overflow button, through
            // weight(1f). So the width it reports never includes the overflow button or the system
            // menu button.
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
                    // Ids with no descriptor are skipped here too, which keeps both lists
                    // consistent.
                    inlineIds.forEach { id ->
                        val buttonDescriptor = buttonsById[id] ?: return@forEach
                        FormattingToolbarConfigurableButton(
                            id = id,
                            descriptor = buttonDescriptor,
                            activeFormats = activeFormats,
                            activeParagraph = activeParagraph,
                            popup = popupState.value,
                            onPopupSelected = { popupState.value = it },
                            availableFonts = availableFonts,
                            underlineColors = underlineColors,
                            annotationCategoryColors = annotationCategoryColors,
                            useNightMode = useNightMode,
                            notesBaseFontSizeDp = notesBaseFontSizeDp,
                            position = popupAnchorPosition,
                            buttonWidth = buttonWidth,
                            onClick = {
                                inlineButtonClick(
                                    id = id,
                                    onToggleFormat = onToggleFormat,
                                    onToggleList = onToggleList,
                                    onToggleAlign = onToggleAlign,
                                    onClearFormatting = onClearFormatting,
                                    popupState = popupState,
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
