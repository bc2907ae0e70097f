/*
 * Draws the control strip at the edge of a Bible window. When action mode is active, the strip is
 * the action-mode bar. Otherwise it is a row holding an optional window-type menu, the module
 * button, a position label button, the inline control buttons and an optional status menu.
 * BibleWindowControl splits the width so the position button may use what remains after the module
 * button's maximum and the inline area's minimum. The position button picks the reference to show
 * (the live scroll-hub place for followers, otherwise the driver reference), formats it, and keeps
 * the last non-null label so the text never blanks out. Its width is reserved by measuring the
 * longest label the book can produce, so it stays steady as chapter and verse change.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.control.tipAwareLongClick
import ua.fenvovan.mp.common.ui.control.windowControlInlineAreaMinWidth
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.feature.bible.actionmode.ActionModeControlBar
import ua.fenvovan.mp.feature.bible.tts.BibleTtsPlayLongPressMenuProps
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_bible_module_selection

/**
 * Floor for the position button width, and the width used outright when there is no label to
 * measure.
 */
private val PositionSelectionButtonMinWidth = 76.dp
/**
 * Added on both sides of the measured label width in rememberPositionSelectionButtonWidth, so the
 * reserved width matches the padding ControlTextButton applies inside its box.
 */
private val ControlTextButtonHorizontalPadding = 4.dp
private val ControlTextButtonPadding = PaddingValues(horizontal = ControlTextButtonHorizontalPadding, vertical = 1.dp)

/**
 * Mostly forwards its many callbacks unchanged to the child controls; the only values computed
 * here are the TTS label, the favorite-module flag and the position button's maximum width.
 */
@Composable
fun BibleWindowControl(
    modifier: Modifier = Modifier,
    dragModifier: Modifier = Modifier,
    state: BibleWindowState,
    controlPanelPlacement: ControlPanelPlacement = ControlPanelPlacement.BOTTOM,
    windowSyncFollower: Boolean = false,
    syncFollowReference: BibleReference? = null,
    driverPositionReference: BibleReference? = null,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference = { it },
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference = { _, _, reference -> reference },
    onModuleClick: () -> Unit = {},
    moduleQuickSelection: WindowModuleQuickSelectionUiProps? = null,
    favoriteModuleAbbreviation: String = "",
    onPositionClick: () -> Unit = {},
    onPositionLongClick: (() -> Unit)? = null,
    positionLongPressText: String? = null,
    positionTipText: String? = null,
    controlButtons: List<WindowControlButtonDescriptor> = emptyList(),
    controlButtonsExpanded: Boolean = false,
    onControlButtonsExpandedChange: (Boolean) -> Unit = {},
    onControlButtonsVerticalFling: () -> Unit = {},
    onControlButtonsConfigure: () -> Unit = {},
    onControlButtonClick: (String) -> Unit = {},
    onControlButtonLongClick: (String) -> Unit = {},
    onControlButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
    onInlineControlButtonIdsChanged: (List<String>) -> Unit = {},
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    actionModeButtonsExpanded: Boolean = false,
    onActionModeButtonsExpandedChange: (Boolean) -> Unit = {},
    onActionModeButtonsConfigure: () -> Unit = {},
    onActionModeButtonClick: (String) -> Unit = {},
    onActionModeButtonLongClick: (String) -> Unit = {},
    onInlineActionModeButtonIdsChanged: (List<String>) -> Unit = {},
    onActionModeSubmodeSelected: (BibleActionModeSubmode) -> Unit = {},
    onActionModeSelectionSummaryClick: () -> Unit = {},
    onTtsRateDelta: (Float) -> Unit = {},
    ttsPlayLongPressMenu: BibleTtsPlayLongPressMenuProps = BibleTtsPlayLongPressMenuProps(),
    onActionModeExit: () -> Unit = {},
    onHighlightColorIndexSelected: (Int) -> Unit = {},
    underlineTypeIndex: Int = 0,
    onUnderlineTypeIndexSelected: (Int) -> Unit = {},
    underlineColorIndex: Int = 0,
    onUnderlineColorIndexSelected: (Int) -> Unit = {},
    markupToolControlsEnabled: Boolean = true,
    statusMenuProps: BibleWindowStatusMenuProps? = null,
    windowTypeMenuProps: BibleWindowTypeMenuProps? = null,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onMenuAnchorCenterXChanged: (Int) -> Unit = {},
    onPositionLabelDiagnostic: (String) -> Unit = {}
) {
    // Action mode replaces the whole normal row, so none of the module, position or control-button
    // arguments are used while it is active.
    if (state.actionMode.active) {
        ActionModeControlBar(
            modifier = modifier,
            actionModeState = state.actionMode,
            shownFeatures = state.appliedShownFeatures,
            controlPanelPlacement = controlPanelPlacement,
            actionButtons = actionModeButtons,
            actionButtonsExpanded = actionModeButtonsExpanded,
            onActionButtonsExpandedChange = onActionModeButtonsExpandedChange,
            onActionButtonsConfigure = onActionModeButtonsConfigure,
            onActionButtonClick = onActionModeButtonClick,
            onActionButtonLongClick = onActionModeButtonLongClick,
            onInlineActionButtonIdsChanged = onInlineActionModeButtonIdsChanged,
            onSubmodeSelected = onActionModeSubmodeSelected,
            onSelectionSummaryClick = onActionModeSelectionSummaryClick,
            ttsPositionLabel = if (state.actionMode.submode == BibleActionModeSubmode.TTS) {
                // Only the TTS submode gets a position label: the driver reference is preferred,
                // with the window's current reference as fallback, and a null formatted label
                // becomes an empty string.
                BibleWindowPositionReferenceResolver.formatPositionLabel(
                    reference = driverPositionReference ?: state.currentReference,
                    bookAbbreviation = state.bookAbbreviation,
                    bookTitle = state.bookTitle
                ).orEmpty()
            } else {
                ""
            },
            onTtsRateDelta = onTtsRateDelta,
            ttsPlayLongPressMenu = ttsPlayLongPressMenu,
            highlightColorIndex = state.wordHighlightingColorIndex,
            onHighlightColorIndexSelected = onHighlightColorIndexSelected,
            underlineTypeIndex = state.underlineTypeIndex,
            onUnderlineTypeIndexSelected = onUnderlineTypeIndexSelected,
            underlineColorIndex = state.underlineColorIndex,
            onUnderlineColorIndexSelected = onUnderlineColorIndexSelected,
            markupToolControlsEnabled =
                !state.markupForcedEraseActive,
            onExit = onActionModeExit
        )
        // Returning here keeps the normal row from also being composed under the action-mode bar.
        return
    }

    // Read once so the same button width feeds the inline area's minimum width computation below.
    val buttonWidth = windowControlButtonWidthDp()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(windowControlsHeightDp())
            .background(windowControlStyleColors().windowControlChromeBackground),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The optional menu buttons sit outside the weighted box, so they keep their own width and
        // the box gets the rest.
        windowTypeMenuProps?.let { BibleWindowTypeMenuButton(it) }
        // weight(1f) gives this box all width left between the optional menu buttons, and
        // dragModifier is applied here so drag gestures cover the module, position and inline area
        // together.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .then(dragModifier)
        ) {
            val availableWidth = maxWidth
            // For example, with 300.dp available, a module maximum of 80.dp and an inline minimum
            // of 96.dp, the position button may use up to 124.dp; a strip too narrow for both
            // yields 0.dp rather than a negative width.
            val inlineMinWidth = windowControlInlineAreaMinWidth(buttonWidth)
            // Whatever is left after the module button and the minimal inline button area.
            val positionMaxWidth = (availableWidth - ModuleSelectionButtonMaxWidth - inlineMinWidth)
                .coerceAtLeast(0.dp)

            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The last argument is true only when a favorite is set and equals the current
                // module, so a blank favorite never marks the module as favorite.
                WindowModuleButton(
                    state.moduleAbbreviation,
                    "KJV+",
                    controlPanelPlacement,
                    moduleQuickSelection,
                    onModuleClick,
                    stringResource(Res.string.tip_bible_module_selection),
                    favoriteModuleAbbreviation.isNotBlank() &&
                        favoriteModuleAbbreviation == state.moduleAbbreviation
                )
                // The position button gets a cap instead of a weight, so its reserved width
                // shrinks only when the strip is too narrow.
                BibleWindowPositionSelectionButton(
                    state = state,
                    windowSyncFollower = windowSyncFollower,
                    syncFollowReference = syncFollowReference,
                    driverPositionReference = driverPositionReference,
                    nativeToCurrentScrollReference = nativeToCurrentScrollReference,
                    alignDriverNativeScrollReference = alignDriverNativeScrollReference,
                    maxWidth = positionMaxWidth,
                    onClick = onPositionClick,
                    onLongClick = onPositionLongClick,
                    longPressText = positionLongPressText,
                    tipText = positionTipText,
                    onLabelDiagnostic = onPositionLabelDiagnostic
                )
                // This weight(1f) takes whatever the module and position buttons leave inside the
                // inner row.
                BibleWindowControlButtonInlineArea(
                    modifier = Modifier.weight(1f),
                    buttons = controlButtons,
                    expanded = controlButtonsExpanded,
                    onExpandedChange = onControlButtonsExpandedChange,
                    onVerticalFling = onControlButtonsVerticalFling,
                    onConfigure = onControlButtonsConfigure,
                    onButtonClick = onControlButtonClick,
                    onButtonLongClick = onControlButtonLongClick,
                    onInlineButtonIdsChanged = onInlineControlButtonIdsChanged,
                    windowLayoutCoordinates = windowLayoutCoordinates,
                    onMenuAnchorCenterXChanged = onMenuAnchorCenterXChanged,
                    onButtonBoundsInWindowChanged = onControlButtonBoundsInWindowChanged
                )
            }
        }
        // Drawn after the weighted box, so the status menu stays pinned to the row's end.
        statusMenuProps?.let { BibleWindowStatusMenuButton(it, controlPanelPlacement) }
    }
}

/**
 * Resolves which reference to display, keeps a stable label across frames, reports label changes
 * through onLabelDiagnostic and sizes itself from the longest possible label.
 */
@Composable
fun BibleWindowPositionSelectionButton(
    state: BibleWindowState,
    windowSyncFollower: Boolean,
    syncFollowReference: BibleReference?,
    driverPositionReference: BibleReference?,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference = { it },
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference = { _, _, reference -> reference },
    maxWidth: Dp = Dp.Unspecified,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    tipText: String? = null,
    onLabelDiagnostic: (String) -> Unit = {}
) {
    // The hub comes from a composition local and may be absent, in which case followers fall back
    // to the other references.
    val scrollSyncHubForPosition = LocalBibleWindowScrollSyncHub.current
    // Followers take their position from the live driver place published by the scroll sync hub.
    val hubLivePlace = if (windowSyncFollower && scrollSyncHubForPosition != null) {
        // Subscribes to the hub only for followers, so a driver window does not recompose on every
        // published driver place.
        scrollSyncHubForPosition.liveDriverPlace.collectAsState().value
    } else {
        null
    }
    // The driver's native reference is first aligned from the driver's module to this window's
    // module, then converted to this window's scroll reference; both steps are identity by
    // default.
    val hubLiveReference = hubLivePlace?.let { place ->
        val aligned = alignDriverNativeScrollReference(
            place.driverModuleAbbreviation,
            state.moduleAbbreviation,
            place.nativeReference
        )
        nativeToCurrentScrollReference(aligned)
    }
    // Followers let the resolver choose among the hub, sync-follow and state references;
    // non-followers show only driverPositionReference, which may be null.
    val displayReference = if (windowSyncFollower) {
        BibleWindowPositionReferenceResolver.resolveFollowerPosition(
            hubLiveReference = hubLiveReference,
            syncFollowReference = syncFollowReference,
            stateCurrentReference = state.currentReference
        )
    } else {
        driverPositionReference
    }
    // Null when there is nothing to show; formatPositionLabel may also return null for a
    // reference.
    val currentLabel = displayReference?.let {
        BibleWindowPositionReferenceResolver.formatPositionLabel(
            reference = it,
            bookAbbreviation = state.bookAbbreviation,
            bookTitle = state.bookTitle
        )
    }
    // Holds the last non-null label. It is written in a SideEffect, after a successful
    // composition, so a frame with no reference keeps showing the previous text instead of an
    // empty button.
    var stableLabel by remember { mutableStateOf("") }
    SideEffect {
        if (currentLabel != null) stableLabel = currentLabel
    }
    // Before any label has resolved, this is the empty starting value.
    val label = currentLabel ?: stableLabel

    // Deduplicates the diagnostic so it fires only when the shown label changes. Because this
    // starts empty, an initial empty label is never reported.
    var lastLoggedPositionLabel by remember { mutableStateOf("") }
    SideEffect {
        if (label == lastLoggedPositionLabel) return@SideEffect
        lastLoggedPositionLabel = label
        onLabelDiagnostic(
            "Position label module=${state.moduleAbbreviation} follower=$windowSyncFollower " +
                "label=$label shown=${diagnosticReference(displayReference)} " +
                "hubDriver=${hubLivePlace?.driverModuleAbbreviation} " +
                "hubNative=${diagnosticReference(hubLivePlace?.nativeReference)} " +
                "hubAligned=${diagnosticReference(hubLiveReference)} " +
                "syncFollow=${diagnosticReference(syncFollowReference)} " +
                "stateCurrent=${diagnosticReference(state.currentReference)} " +
                "driverPosition=${diagnosticReference(driverPositionReference)}"
        )
    }
    // An empty chapterNumbers list gives null from maxOrNull, so the displayed chapter is used
    // next and 1 last.
    val maxChapterNumber = state.chapterNumbers.maxOrNull()
        ?: displayReference?.chapterNumber
        ?: 1
    // A non-positive maxVerseNumberInBook is treated as unknown, and the displayed verse or 1
    // stands in.
    val maxVerseNumber = if (state.maxVerseNumberInBook > 0) {
        state.maxVerseNumberInBook
    } else {
        displayReference?.verseNumber ?: 1
    }
    // Sizing from the longest possible label rather than the current one keeps the button from
    // changing width as the user scrolls between verses.
    val reservedWidth = rememberPositionSelectionButtonWidth(
        bookAbbreviation = state.bookAbbreviation,
        bookTitle = state.bookTitle,
        maxChapterNumber = maxChapterNumber,
        maxVerseNumber = maxVerseNumber,
        fallbackLabel = label
    )

    // The tooltip falls back to the label itself when no tip text is given.
    ControlTextButton(
        text = label,
        tooltipText = tipText ?: label,
        color = windowControlStyleColors().primaryActionForeground,
        width = reservedWidth,
        maxWidth = maxWidth,
        onClick = onClick,
        onLongClick = onLongClick,
        longPressText = longPressText
    )
}

/**
 * For example, book 1, chapter 3, verse 16 at scroll 42.7 gives "1/3:16@42"; toInt truncates the
 * percentage toward zero.
 */
fun diagnosticReference(reference: BibleReference?): String =
    reference?.let { "${it.bookNumber}/${it.chapterNumber}:${it.verseNumber}@${it.scrollPercentage.toInt()}" }
        ?: "null"

/**
 * Returns the width the position label needs at its longest, never less than
 * PositionSelectionButtonMinWidth.
 */
@Composable
private fun rememberPositionSelectionButtonWidth(
    bookAbbreviation: String,
    bookTitle: String,
    maxChapterNumber: Int,
    maxVerseNumber: Int,
    fallbackLabel: String
): Dp {
    val density = LocalDensity.current
    // Must match the Text in ControlTextButton (labelLarge with SemiBold), otherwise the measured
    // width would not fit the drawn text.
    val textStyle = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
    val textMeasurer = rememberTextMeasurer()
    // When the resolver cannot build a longest label, the current label is measured instead.
    val longestLabel = BibleWindowPositionReferenceResolver.formatLongestPositionLabel(
        bookAbbreviation = bookAbbreviation,
        bookTitle = bookTitle,
        maxChapterNumber = maxChapterNumber,
        maxVerseNumber = maxVerseNumber
    ) ?: fallbackLabel
    // Measuring runs again only when the label, style or density changes. The measurer itself is
    // remembered, so it need not be a key.
    return remember(longestLabel, textStyle, density) {
        // A blank label has nothing to measure, so the minimum width is used.
        if (longestLabel.isBlank()) {
            PositionSelectionButtonMinWidth
        } else {
            // softWrap off and a single line give the full unwrapped width in pixels.
            val measuredTextWidth = textMeasurer.measure(
                AnnotatedString(longestLabel),
                style = textStyle,
                softWrap = false,
                maxLines = 1
            ).size.width
            // For example, a 90.dp text gets 98.dp after padding, while a 60.dp text gives 68.dp
            // and is then raised to the 76.dp floor.
            val contentWidth = with(density) { measuredTextWidth.toDp() }
            contentWidth + ControlTextButtonHorizontalPadding * 2
        }.coerceAtLeast(PositionSelectionButtonMinWidth)
    }
}

/**
 * Draws a single-line clickable label, with a tooltip, at a fixed width clamped to an optional
 * maximum.
 */
@Composable
private fun ControlTextButton(
    text: String,
    tooltipText: String = text,
    color: Color,
    width: Dp,
    maxWidth: Dp = Dp.Unspecified,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null
) {
    // For example, a reserved 98.dp with a 60.dp cap gives 60.dp, and the text then ellipsizes; an
    // unspecified cap leaves the reserved width as is.
    val resolvedWidth = if (maxWidth != Dp.Unspecified) minOf(width, maxWidth) else width
    // When this yields null, the box uses a plain click handler and no long-press action is
    // attached.
    val longClick = tipAwareLongClick(onLongClick)
    WindowControlTooltipBox(tooltipText, longPressText = longPressText) {
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(resolvedWidth)
                .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                .then(
                    if (longClick != null) {
                        // The long-press label is passed for accessibility alongside the
                        // long-click action.
                        Modifier.nonFocusableCombinedClickable(
                            onLongClickLabel = longPressText,
                            onLongClick = longClick,
                            onClick = onClick
                        )
                    } else {
                        Modifier.nonFocusableClickable(onClick = onClick)
                    }
                )
                .padding(ControlTextButtonPadding),
            contentAlignment = Alignment.Center
        ) {
            // Ellipsis with one line keeps a label wider than its clamped box from wrapping or
            // spilling over neighbouring controls.
            Text(
                text = text,
                color = color,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
