/*
 * Builds the note window as one full-size Box: padded note content underneath, a control panel
 * pinned to the top or bottom edge, and the status chips, overflow buttons, text-to-speech menu
 * and an optional caller overlay stacked above it. NoteWindowScreen owns the shared UI state
 * (which menu is open, the TTS anchor bounds, which buttons fit inline, and the measured panel
 * height), hands it down, and receives changes through callbacks. The panel's measured height
 * drives the content padding, the overlays' positions and the padding reported for dictionary
 * balloons. The fixed and trailing button helpers resolve title and tint, then draw a rounded icon
 * cell at the shared button width.
 */
package ua.fenvovan.mp.feature.note.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.WorkspaceStatusChipsOverlay
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.common.ui.style.windowMarginDp
import ua.fenvovan.mp.domain.profile.note.NoteWindowControlButtonArrangement
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.dictionary.LocalAncillaryBalloonContentPaddingReporter
import ua.fenvovan.mp.feature.tts.TtsEngineVoiceSubmenuData
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.note_window_title_fallback
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.LocalInterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp

internal val UiControlPanelHorizontalPadding = 0.dp

// Lays out the note window's content, control panel, overflow menu, text-to-speech menu and overlays.
@Composable
fun NoteWindowScreen(
    title: String,
    hasOpenNote: Boolean,
    isBrowsingNotes: Boolean,
    canNavigatePrevious: Boolean,
    canNavigateNext: Boolean,
    isReadOnly: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlButtonArrangement: NoteWindowControlButtonArrangement,
    windowTypeMenuProps: NoteWindowTypeMenuProps?,
    onControlButtonsConfigure: () -> Unit,
    onControlButtonClick: (String) -> Unit,
    onTitleMenuAction: (NotesTitleMenuAction) -> Unit,
    onCloseWindow: () -> Unit,
    modifier: Modifier = Modifier,
    isMaximized: Boolean = false,
    isHtmlFormat: Boolean = false,
    canShare: Boolean = hasOpenNote,
    spellCheckingEnabled: Boolean = true,
    ttsSpeaking: Boolean = false,
    ttsAvailable: Boolean = false,
    ttsLanguageSummary: String = "",
    ttsEngineName: String = "",
    ttsVoiceName: String = "",
    ttsShowEngineSelection: Boolean = false,
    ttsShowVoiceSelection: Boolean = false,
    ttsSubmenuData: TtsEngineVoiceSubmenuData = TtsEngineVoiceSubmenuData(),
    onRestartTtsFromBeginning: () -> Unit = {},
    onPrepareTtsSubmenuData: () -> Unit = {},
    onSelectTtsEngine: (String) -> Unit = {},
    onSelectTtsVoice: (String) -> Unit = {},
    onEditTtsLanguage: () -> Unit = {},
    windowLayoutCoordinates: LayoutCoordinates? = null,
    formattingToolbar: (@Composable () -> Unit)? = null,
    windowOverlay: (@Composable BoxScope.(controlPanelHeightPx: Int) -> Unit)? = null,
    countdownBanner: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val colors = interfaceStyleColors()
    val density = LocalDensity.current
    // Button descriptors are rebuilt only when one of these nine flags changes; isHtmlFormat is
    // not a key because only the format button, remembered below, depends on it.
    val defs = remember(
        canNavigatePrevious,
        canNavigateNext,
        isMaximized,
        canShare,
        spellCheckingEnabled,
        ttsSpeaking,
        ttsAvailable,
        hasOpenNote,
        isReadOnly
    ) {
        noteWindowControlButtons(
            canNavigatePrevious = canNavigatePrevious,
            canNavigateNext = canNavigateNext,
            isMaximized = isMaximized,
            canShare = canShare,
            spellCheckingEnabled = spellCheckingEnabled,
            ttsSpeaking = ttsSpeaking,
            ttsAvailable = ttsAvailable,
            hasOpenNote = hasOpenNote,
            isReadOnly = isReadOnly
        )
    }
    // Lookup by id for the user's arrangement; if two descriptors shared an id, associateBy would
    // keep the last.
    val defsById = remember(defs) { defs.associateBy { it.id } }
    // Orders the buttons by the saved arrangement and drops arranged ids with no current
    // descriptor, e.g. arranged [a, x, b] with no descriptor for x gives [a, b]. defsById is
    // derived from defs, so keying on defs covers it.
    val selectedButtons = remember(defs, controlButtonArrangement) {
        NoteWindowControlButtonArrangements.orderedSelectedItemIds(controlButtonArrangement)
            .mapNotNull { id -> defsById[id] }
    }
    // Read-only, format and open buttons are built apart from the arrangement, so the user cannot
    // reorder or hide them.
    val readOnlyButton = remember(hasOpenNote, isReadOnly) {
        noteWindowReadOnlyButton(hasOpenNote, isReadOnly)
    }
    val formatButton = remember(hasOpenNote, isReadOnly, isHtmlFormat) {
        noteWindowFormatButton(hasOpenNote, isReadOnly, isHtmlFormat)
    }
    val openButton = remember(isBrowsingNotes) {
        noteWindowOpenButton(isBrowsingNotes)
    }
    // The three expanded flags are kept mutually exclusive by the handlers below: opening the
    // overflow closes the window-type and TTS menus, and opening the window-type menu closes the
    // overflow.
    var controlButtonsExpanded by remember { mutableStateOf(false) }
    var windowTypeToggleExpanded by remember { mutableStateOf(false) }
    var ttsButtonMenuExpanded by remember { mutableStateOf(false) }
    // Anchor for the TTS menu, filled by the panel's bounds callback; null until a bound is
    // reported.
    var ttsButtonBoundsInRoot by remember { mutableStateOf<Rect?>(null) }
    // Ids of buttons the panel fits into its row, reported back via onInlineButtonIdsChanged;
    // starts empty, so until the first report every selected button counts as overflow.
    var inlineButtonIds by remember { mutableStateOf<List<String>>(emptyList()) }
    // Stays 0 until onSizeChanged first measures the panel; consumers treat 0 as not yet measured.
    var controlPanelHeightPx by remember { mutableIntStateOf(0) }
    // The expanded state of the window-type menu is held here instead of by the caller, so it can
    // take part in the mutual exclusion; null props stay null and no menu is offered.
    val resolvedWindowTypeMenuProps = windowTypeMenuProps?.copy(
        expanded = windowTypeToggleExpanded,
        onExpandedChange = { expanded ->
            if (expanded) controlButtonsExpanded = false
            windowTypeToggleExpanded = expanded
        }
    )
    val inlineButtons = inlineButtonIds
    // Overflow is the selected buttons not shown inline, in arranged order, e.g. selected [a, b,
    // c] with inline [a, b] gives [c].
    val overflowButtons = remember(selectedButtons, inlineButtons) {
        val inlineSet = inlineButtonIds.toSet()
        selectedButtons.filterNot { it.id in inlineSet }
    }

    val rowHeight = windowControlsHeightDp()
    // Estimate used before measurement: one control row, or two when a formatting toolbar is
    // stacked with it, e.g. a 40 dp row gives 80 dp with a toolbar.
    val reservedControlHeight = if (formattingToolbar != null) {
        rowHeight * 2
    } else {
        rowHeight
    }
    // Once the panel is measured its real height wins, so the content is not covered by a panel
    // taller or shorter than the estimate.
    val measuredControlHeight = if (controlPanelHeightPx > 0) {
        with(density) { controlPanelHeightPx.toDp() }
    } else {
        reservedControlHeight
    }
    val windowMargin = windowMarginDp()
    // Only the edge that holds the panel gets vertical padding; the sides always get the window
    // margin.
    val contentPadding = PaddingValues(
        start = windowMargin,
        top = if (controlPanelPlacement == ControlPanelPlacement.TOP) measuredControlHeight else 0.dp,
        end = windowMargin,
        bottom = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) measuredControlHeight else 0.dp
    )
    // Lets ancillary dictionary balloons keep clear of the control panel.
    val reportAncillaryBalloonContentPadding = LocalAncillaryBalloonContentPaddingReporter.current
    // SideEffect runs after every successful composition, so the reporter always sees the padding
    // of the latest layout.
    SideEffect {
        reportAncillaryBalloonContentPadding(contentPadding)
    }
    // Blank covers empty and whitespace-only titles, both of which show the localized fallback.
    val displayTitle = title.ifBlank {
        stringResource(Res.string.note_window_title_fallback)
    }
    Box(modifier = modifier.fillMaxSize()) {
        // Content fills the window behind the panel; the padding keeps it clear of the panel, not
        // the Box size.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.background)
                .padding(contentPadding)
        ) {
            // With a banner, the banner keeps its natural height at the top and the content gets
            // the remaining height through weight(1f).
            if (countdownBanner != null) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    countdownBanner()
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        content()
                    }
                }
            } else {
                content()
            }
        }
        // Arguments are positional, so their order must match the NoteWindowControlPanel parameter
        // list exactly.
        NoteWindowControlPanel(
            displayTitle,
            hasOpenNote,
            readOnlyButton,
            formatButton,
            openButton,
            resolvedWindowTypeMenuProps,
            selectedButtons,
            controlButtonsExpanded,
            { expanded ->
                if (expanded) {
                    // Opening the overflow closes the other two menus so only one popup is open at
                    // a time.
                    windowTypeToggleExpanded = false
                    ttsButtonMenuExpanded = false
                }
                controlButtonsExpanded = expanded
            },
            onControlButtonsConfigure,
            { ids -> inlineButtonIds = ids },
            onControlButtonClick,
            { _ -> ttsButtonMenuExpanded = true },
            { _, bounds -> ttsButtonBoundsInRoot = bounds },
            windowLayoutCoordinates,
            onTitleMenuAction,
            onCloseWindow,
            controlPanelPlacement,
            formattingToolbar,
            Modifier
                .align(controlPanelPlacement.getControlPanelAlignment())
                .zIndex(3f)
                .onSizeChanged { size -> controlPanelHeightPx = size.height }
        )
        // Chips get the measured height so they can sit clear of the panel; they share its zIndex
        // of 3.
        WorkspaceStatusChipsOverlay(
            controlPanelPlacement = controlPanelPlacement,
            controlPanelHeightPx = controlPanelHeightPx,
            modifier = Modifier.zIndex(3f)
        )
        // Each overflow action closes the overflow first, then forwards the action or opens the
        // TTS menu.
        NoteWindowOverflowOverlay(
            controlButtonsExpanded,
            overflowButtons,
            controlPanelPlacement,
            controlPanelHeightPx,
            { controlButtonsExpanded = false },
            {
                controlButtonsExpanded = false
                onControlButtonsConfigure()
            },
            { id ->
                controlButtonsExpanded = false
                onControlButtonClick(id)
            },
            { _ ->
                controlButtonsExpanded = false
                ttsButtonMenuExpanded = true
            }
        )
        // zIndex 4 draws the TTS menu above the panel and chips, which are at 3.
        NotesTtsButtonMenu(
            expanded = ttsButtonMenuExpanded,
            anchorBoundsInWindow = ttsButtonBoundsInRoot,
            languageSummary = ttsLanguageSummary,
            engineName = ttsEngineName,
            voiceName = ttsVoiceName,
            showEngineSelection = ttsShowEngineSelection,
            showVoiceSelection = ttsShowVoiceSelection,
            submenuData = ttsSubmenuData,
            onDismissRequest = { ttsButtonMenuExpanded = false },
            onRestartFromBeginning = onRestartTtsFromBeginning,
            onPrepareSubmenuData = onPrepareTtsSubmenuData,
            onSelectEngine = onSelectTtsEngine,
            onSelectVoice = onSelectTtsVoice,
            onEditLanguage = onEditTtsLanguage,
            modifier = Modifier.zIndex(4f)
        )
        // Caller overlay runs in this BoxScope so it can align itself; the height it gets is 0
        // before the first measurement.
        windowOverlay?.invoke(this, controlPanelHeightPx)
    }
}

// Control panel of the note window and its fixed and trailing control buttons.
// Used here, declared elsewhere in this file:
// @Composable private fun NoteWindowFixedControlButtonContent(button: WindowControlButtonDescriptor, onClick: () -> Unit, title: String, iconTint: Color)
// @Composable private fun NoteWindowTrailingIconButtonContent(onClick: () -> Unit, imageVector: ImageVector, title: String, controlColors: InterfaceStyleColors)
// @Composable private fun NoteWindowControlPanelMainRow(onCloseWindow: () -> Unit, windowTypeMenuProps: NoteWindowTypeMenuProps, title: String, controlPanelPlacement: ControlPanelPlacement, hasOpenNote: Boolean, onTitleMenuAction: (NotesTitleMenuAction) -> Unit, readOnlyButton: WindowControlButtonDescriptor, onControlButtonClick: (String) -> Unit, formatButton: WindowControlButtonDescriptor, openButton: WindowControlButtonDescriptor, selectedButtons: List<WindowControlButtonDescriptor>, controlButtonsExpanded: Boolean, onControlButtonsExpandedChange: (Boolean) -> Unit, onControlButtonsConfigure: () -> Unit, onControlButtonLongClick: (String) -> Unit, onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit, windowLayoutCoordinates: LayoutCoordinates?, onInlineButtonIdsChanged: (List<String>) -> Unit)
@Composable
private fun NoteWindowControlPanel(
    title: String,
    hasOpenNote: Boolean,
    readOnlyButton: WindowControlButtonDescriptor,
    formatButton: WindowControlButtonDescriptor,
    openButton: WindowControlButtonDescriptor,
    windowTypeMenuProps: NoteWindowTypeMenuProps?,
    selectedButtons: List<WindowControlButtonDescriptor>,
    controlButtonsExpanded: Boolean,
    onControlButtonsExpandedChange: (Boolean) -> Unit,
    onControlButtonsConfigure: () -> Unit,
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onControlButtonClick: (String) -> Unit,
    onControlButtonLongClick: (String) -> Unit,
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    onTitleMenuAction: (NotesTitleMenuAction) -> Unit,
    onCloseWindow: () -> Unit,
    controlPanelPlacement: ControlPanelPlacement,
    formattingToolbar: @Composable (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Shadow is added only for a positive elevation, and clip = false lets it draw outside the
    // panel bounds.
    val panelElevation = panelElevationDp()
    val controlColors = windowControlStyleColors()
    val panelModifier = modifier
        .fillMaxWidth()
        .then(if (panelElevation > 0.dp) Modifier.shadow(panelElevation, clip = false) else Modifier)
        .background(controlColors.windowControlChromeBackground)
    Column(
        modifier = panelModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Main row is wrapped in a lambda so the placement switch below can put it before or after
        // the toolbar without duplicating the call.
        val mainRow: @Composable () -> Unit = {
            NoteWindowControlPanelContent(
                onCloseWindow = onCloseWindow,
                windowTypeMenuProps = windowTypeMenuProps,
                title = title,
                controlPanelPlacement = controlPanelPlacement,
                hasOpenNote = hasOpenNote,
                onTitleMenuAction = onTitleMenuAction,
                readOnlyButton = readOnlyButton,
                onControlButtonClick = onControlButtonClick,
                formatButton = formatButton,
                openButton = openButton,
                selectedButtons = selectedButtons,
                controlButtonsExpanded = controlButtonsExpanded,
                onControlButtonsExpandedChange = onControlButtonsExpandedChange,
                onControlButtonsConfigure = onControlButtonsConfigure,
                onControlButtonLongClick = onControlButtonLongClick,
                onControlButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged,
                windowLayoutCoordinates = windowLayoutCoordinates,
                onInlineButtonIdsChanged = onInlineButtonIdsChanged
            )
        }
        // The main row always sits at the window edge: first for TOP, last for BOTTOM, with any
        // formatting toolbar on the inner side toward the content.
        when (controlPanelPlacement) {
            ControlPanelPlacement.TOP -> {
                mainRow()
                formattingToolbar?.invoke()
            }
            ControlPanelPlacement.BOTTOM -> {
                formattingToolbar?.invoke()
                mainRow()
            }
        }
    }
}

/**
 * Resolves the title string resource once, using it both as the tooltip text and as the icon's
 * content description, and derives the tint from the highlighted and enabled flags.
 */
@Composable
internal fun NoteWindowFixedControlButton(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit
) {
    val controlColors = windowControlStyleColors()
    val title = stringResource(button.title)
    val iconTint = controlColors.windowControlButtonContentColor(
        highlighted = button.highlighted,
        enabled = button.enabled
    )
    WindowControlTooltipBox(title) {
        NoteWindowFixedControlButtonContent(button, onClick, title, iconTint)
    }
}

/**
 * Tooltip shows the given title; colours come from the window control style and are passed to the
 * content as a whole.
 */
@Composable
internal fun NoteWindowTrailingIconButton(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    val controlColors = windowControlStyleColors()
    WindowControlTooltipBox(title) {
        NoteWindowTrailingIconButtonContent(onClick, imageVector, title, controlColors)
    }
}

// Fixed control button: header height at the shared button width; a highlighted button shows the
// active variant of its icon.
@Composable
private fun NoteWindowFixedControlButtonContent(
    button: WindowControlButtonDescriptor,
    onClick: () -> Unit,
    title: String,
    iconTint: Color,
) {
    // Clip comes before the click modifier, so anything that modifier draws is held to the rounded
    // shape; a disabled button is drawn but takes no clicks.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(enabled = button.enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Icon size follows the interface scale, while the cell's width comes from
        // windowControlButtonWidthDp and its height from the parent row.
        Icon(
            imageVector = if (button.highlighted) FenvoVanIcons.activeVariant(button.imageVector) else button.imageVector,
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = iconTint,
        )
    }
}

// Trailing icon button (close): always enabled, tinted with the primary action colour.
@Composable
private fun NoteWindowTrailingIconButtonContent(
    onClick: () -> Unit,
    imageVector: ImageVector,
    title: String,
    controlColors: InterfaceStyleColors,
) {
    // Same cell as the fixed button, but nonFocusableClickable gets no enabled flag here.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = controlColors.primaryActionForeground,
        )
    }
}
