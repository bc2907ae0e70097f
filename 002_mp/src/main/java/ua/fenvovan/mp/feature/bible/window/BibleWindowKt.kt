/*
 * Helpers for a Bible reading window: a composable that passes its settings and callbacks on to
 * BibleScrollContent, geometry for an auto-hiding control panel, an error pane, menu bookkeeping,
 * and lambdas that turn UI input into BibleWindowUiEvent values. The control panel's hidden
 * distance is kept in two places, a MutableFloatState and BibleWindowPanelMotion, and
 * setPanelHiddenPx writes both. The panel and overflow offsets take that distance, clamp it with
 * bibleWindowControlPanelHiddenPx, round it, and give it a sign based on the panel's placement.
 * Control button clicks either toggle the features menu or close the overflow menu first and then
 * dispatch by button id. Overflow and menu flags are often held twice, as a local MutableState and
 * in the host through a callback, and the handlers here update both.
 */
package ua.fenvovan.mp.feature.bible.window

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.profile.bible.BibleWindowTapAction
import ua.fenvovan.mp.domain.profile.bible.BibleWordActionSettings
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.workspace.ControlPanelPlacement
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollContent
import ua.fenvovan.mp.feature.bible.rendering.BibleScrollController
import ua.fenvovan.mp.feature.bible.rendering.BibleWindowPanelMotion
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivation
import ua.fenvovan.mp.feature.modulehtml.ModuleHtmlWordActivationMode
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.ErrorMessage
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_module_awaiting_cloud_restore_message
import ua.fenvovan.mp.shared.generated.resources.bible_module_book_not_in_module_message
import ua.fenvovan.mp.shared.generated.resources.bible_module_selected_not_available_message
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import ua.fenvovan.mp.feature.bible.find.FindInBibleBookOption
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingAction
import ua.fenvovan.mp.domain.bible.sharing.VersesSharingSettingsGroup
import ua.fenvovan.mp.domain.profile.bible.VersesSharingPreferences
import ua.fenvovan.mp.domain.profile.tts.PronunciationForm
import ua.fenvovan.mp.domain.tts.NoteTtsLanguagePreference
import ua.fenvovan.mp.domain.tts.lexicon.PronunciationVersePin
import ua.fenvovan.mp.feature.bible.sharing.VersesSharingDialogMode
import ua.fenvovan.mp.feature.bible.tts.WordPronunciationEditorState
import ua.fenvovan.mp.feature.module.languageCodeDisplayName

// Callback lambdas used by the bible window composables: forwarders of sharing,
// reading place, word pronunciation and TTS actions to the window's event handler,
// a language display name formatter, and no-op defaults for optional callbacks.

// Wires the Bible scroll content to the window's scroll panel and scroll reference callbacks.
@Composable
internal fun BibleWindowDocumentLayer(
    state: BibleWindowState,
    scrollController: BibleScrollController,
    contentPadding: PaddingValues,
    panelMotion: BibleWindowPanelMotion,
    autoPositionCancelledByUser: Boolean,
    syncFollowReference: BibleReference?,
    syncFollowTick: Long,
    navigationRequestId: Long,
    navigationReference: BibleReference?,
    navigationSmoothScroll: Boolean,
    windowSyncDriver: Boolean,
    windowSyncFollower: Boolean,
    highlightWordsOfJesus: Boolean,
    workspaceActiveForChapterLoading: Boolean,
    contentScalePercentage: Int,
    contentScalePreviewPercentage: Int?,
    onWorkspaceContentScalePreviewChanged: (Int) -> Unit,
    onWorkspaceContentScaleCommitted: (Int) -> Unit,
    studyContentScalePercentage: Int,
    studyContentScalePreviewPercentage: Int?,
    onStudyContentScalePreviewChanged: (Int) -> Unit,
    onStudyContentScaleCommitted: (Int) -> Unit,
    moduleHtmlFontsBaseUrl: String?,
    recognizeGestures: Boolean = true,
    longTouchStartsSelection: Boolean = true,
    pinchChangesContentScale: Boolean = true,
    onHorizontalSwipe: (Int, HorizontalSwipeDirection) -> Unit = { _, _ -> },
    windowId: String,
    moduleLanguage: String?,
    recognizeBibleReferences: RecognizeBibleReferencesUseCase?,
    scrollPanelCallbacks: BibleWindowScrollPanelCallbacks,
    scrollReferenceCallbacks: BibleWindowScrollReferenceCallbacks,
    onEvent: (BibleWindowUiEvent) -> Unit,
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    onRegisterImmediateScrollCommit: (() -> Unit) -> Unit,
    currentToNativeScrollReference: (BibleReference) -> BibleReference,
    nativeToCurrentScrollReference: (BibleReference) -> BibleReference,
    alignDriverNativeScrollReference: (String, String, BibleReference) -> BibleReference,
    smoothScrollDurationMs: Int,
    screenQuartersTapActions: ScreenQuartersTapActions,
    bibleWindowTapAction: BibleWindowTapAction,
    scrollByTapOffWhenStrongNumbersShown: Boolean,
    bibleWordActions: BibleWordActionSettings,
    moduleHtmlArticleBalloon: ModuleHtmlArticleBalloonLayerProps? = null,
    showControlButtonsUnderBalloon: Boolean = false,
    wordActivationMode: ModuleHtmlWordActivationMode? = ModuleHtmlWordActivationMode.DOUBLE_TAP,
    onWordActivated: (ModuleHtmlWordActivation) -> Unit = {},
    footnoteBalloonBackEnabled: Boolean = false,
    onFootnoteBalloonBack: () -> Unit = {},
    onFootnoteViewerDismissedWithoutBack: () -> Unit = {},
    edgeToEdgeHost: Boolean = false,
    readingPlanItem: ReadingPlanItem? = null,
    readingPlaces: List<ReadingPlace> = emptyList(),
    readingPlanTrackingApplicable: Boolean = false,
    autoSelectNextReadingPlanItem: Boolean = false,
    onReadingPlanItemAutoCompleted: (ReadingPlanItem) -> Unit = {},
    onReadingPlanAutoSelectNextRequested: (ReadingPlanItem) -> Unit = {},
    onContentWidthControlsAvailableChanged: (Boolean) -> Unit = {},
) {
    // Every argument is passed by the same name without being changed, so the default values
    // declared in this signature (for example DOUBLE_TAP word activation and gestures turned on)
    // are the defaults BibleScrollContent actually gets. The two callback objects are split into
    // six bound method references, so BibleScrollContent calls straight into them and does not get
    // the objects themselves.
    BibleScrollContent(
        state = state,
        scrollController = scrollController,
        contentPadding = contentPadding,
        panelMotion = panelMotion,
        autoPositionCancelledByUser = autoPositionCancelledByUser,
        syncFollowReference = syncFollowReference,
        syncFollowTick = syncFollowTick,
        navigationRequestId = navigationRequestId,
        navigationReference = navigationReference,
        navigationSmoothScroll = navigationSmoothScroll,
        windowSyncDriver = windowSyncDriver,
        windowSyncFollower = windowSyncFollower,
        highlightWordsOfJesus = highlightWordsOfJesus,
        contentScalePercentage = contentScalePercentage,
        contentScalePreviewPercentage = contentScalePreviewPercentage,
        onWorkspaceContentScalePreviewChanged = onWorkspaceContentScalePreviewChanged,
        onWorkspaceContentScaleCommitted = onWorkspaceContentScaleCommitted,
        studyContentScalePercentage = studyContentScalePercentage,
        studyContentScalePreviewPercentage = studyContentScalePreviewPercentage,
        onStudyContentScalePreviewChanged = onStudyContentScalePreviewChanged,
        onStudyContentScaleCommitted = onStudyContentScaleCommitted,
        moduleHtmlFontsBaseUrl = moduleHtmlFontsBaseUrl,
        workspaceActiveForChapterLoading = workspaceActiveForChapterLoading,
        windowId = windowId,
        moduleLanguage = moduleLanguage,
        recognizeBibleReferences = recognizeBibleReferences,
        onUserScroll = scrollPanelCallbacks::onUserScroll,
        onUserScrollStarted = scrollPanelCallbacks::onUserScrollStarted,
        onEvent = onEvent,
        actionModeButtons = actionModeButtons,
        onLiveScrollReferenceChanged = scrollReferenceCallbacks::onLive,
        onCurrentScrollReferenceChanged = scrollReferenceCallbacks::onCurrent,
        onCommitted = scrollReferenceCallbacks::onCommitted,
        onCommentaryScroll = scrollReferenceCallbacks::onCommentaryScroll,
        onRegisterImmediateScrollCommit = onRegisterImmediateScrollCommit,
        currentToNativeScrollReference = currentToNativeScrollReference,
        nativeToCurrentScrollReference = nativeToCurrentScrollReference,
        alignDriverNativeScrollReference = alignDriverNativeScrollReference,
        smoothScrollDurationMs = smoothScrollDurationMs,
        screenQuartersTapActions = screenQuartersTapActions,
        bibleWindowTapAction = bibleWindowTapAction,
        scrollByTapOffWhenStrongNumbersShown = scrollByTapOffWhenStrongNumbersShown,
        bibleWordActions = bibleWordActions,
        recognizeGestures = recognizeGestures,
        longTouchStartsSelection = longTouchStartsSelection,
        pinchChangesContentScale = pinchChangesContentScale,
        onHorizontalSwipe = onHorizontalSwipe,
        moduleHtmlArticleBalloon = moduleHtmlArticleBalloon,
        showControlButtonsUnderBalloon = showControlButtonsUnderBalloon,
        wordActivationMode = wordActivationMode,
        onWordActivated = onWordActivated,
        footnoteBalloonBackEnabled = footnoteBalloonBackEnabled,
        onFootnoteBalloonBack = onFootnoteBalloonBack,
        onFootnoteViewerDismissedWithoutBack = onFootnoteViewerDismissedWithoutBack,
        edgeToEdgeHost = edgeToEdgeHost,
        readingPlanItem = readingPlanItem,
        readingPlaces = readingPlaces,
        readingPlanTrackingApplicable = readingPlanTrackingApplicable,
        autoSelectNextReadingPlanItem = autoSelectNextReadingPlanItem,
        onReadingPlanItemAutoCompleted = onReadingPlanItemAutoCompleted,
        onReadingPlanAutoSelectNextRequested = onReadingPlanAutoSelectNextRequested,
        onContentWidthControlsAvailableChanged = onContentWidthControlsAvailableChanged,
    )
}

/**
 * Resolved control-panel translation in pixels. Returns 0 when:
 *  - the auto-hide setting is off,
 *  - or the panel height hasn't been measured yet.
 * Otherwise the hidden amount is clamped to the panel height.
 */
fun bibleWindowControlPanelHiddenPx(
    controlPanelAutoHide: Boolean,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
): Float {
    // The checks run before any division or clamping. For example, with auto-hide on, a height of
    // 0 and a requested hidden distance of 50 the result is 0, so an unmeasured panel never moves.
    if (!controlPanelAutoHide || controlPanelHeightPx <= 0) return 0f
    // Keeps the hidden distance between fully shown and fully hidden. With a height of 120, a
    // request of 150 gives 120 and a request of -10 gives 0.
    return panelHiddenPx.coerceIn(0f, controlPanelHeightPx.toFloat())
}

/**
 * Scale for the control panel elevation as the hide animation progresses.
 * Returns `1f` (full elevation) while the panel is visible and `0f` once it
 * has fully slid off-screen. Falls back to `1f` when auto-hide is off or the
 * panel height hasn't been measured yet.
 */
internal fun bibleWindowControlPanelElevationScale(
    controlPanelAutoHide: Boolean,
    controlPanelHeightPx: Int,
    panelHiddenPx: Float,
): Float {
    // Returns full elevation in the same cases where the hidden-pixel helper returns 0, so an
    // unmeasured or non-hiding panel stays fully elevated. The early return also avoids dividing
    // by a zero height.
    if (!controlPanelAutoHide || controlPanelHeightPx <= 0) return 1f
    // Turns the hidden distance into a fraction of the height. With a height of 200 and 50 hidden,
    // the fraction is 0.25 and the result is 0.75. A value beyond the height gives 1, so the
    // result is 0 and never negative.
    val hiddenFraction =
        (panelHiddenPx / controlPanelHeightPx.toFloat()).coerceIn(0f, 1f)
    return 1f - hiddenFraction
}

/**
 * Resolves the [PaddingValues] passed into the reading content composable.
 * TOP / BOTTOM placements reserve vertical room for the panel on that side;
 * other placements only apply the horizontal margin.
 */
internal fun buildBibleWindowContentPadding(
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelPadding: Dp,
    horizontalMargin: Dp,
): PaddingValues {
    // The exhaustive when expressions below cover only TOP and BOTTOM, so each placement reserves
    // panel room on exactly one vertical edge and leaves the other edge at 0.
    val topPadding = if (controlPanelPlacement == ControlPanelPlacement.TOP) controlPanelPadding else 0.dp
    val bottomPadding = if (controlPanelPlacement == ControlPanelPlacement.BOTTOM) controlPanelPadding else 0.dp
    return PaddingValues(
        start = horizontalMargin,
        top = topPadding,
        end = horizontalMargin,
        bottom = bottomPadding,
    )
}

/**
 * Anchors the control panel on the edge it is placed on and centres it horizontally. Because the
 * when has no else branch, adding a placement will not compile until it is mapped here.
 */
internal val ControlPanelPlacement.alignment: Alignment
    get() =
        when (this) {
            ControlPanelPlacement.TOP -> Alignment.TopCenter
            ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
        }

/**
 * Uses the same mapping as alignment, so the overflow menu is anchored to the same edge as the
 * panel it belongs to.
 */
private val ControlPanelPlacement.overflowAlignment: Alignment
    get() =
        when (this) {
            ControlPanelPlacement.TOP -> Alignment.TopCenter
            ControlPanelPlacement.BOTTOM -> Alignment.BottomCenter
        }

/**
 * Compose y grows downward, so a top panel hides by moving up (negative) and a bottom panel by
 * moving down. With 40 hidden pixels the result is -40 for TOP and 40 for BOTTOM.
 */
private fun ControlPanelPlacement.hiddenOffsetY(hiddenPx: Int): Int =
    when (this) {
        ControlPanelPlacement.TOP -> -hiddenPx
        ControlPanelPlacement.BOTTOM -> hiddenPx
    }

internal fun ControlPanelPlacement.overflowOffsetY(
    controlPanelHeightPx: Int,
    hiddenPx: Int,
): Int {
    // The part of the panel still on screen. With a height of 120 and 30 hidden this gives 90. TOP
    // returns 90, which puts the menu just below the visible panel, and BOTTOM returns -90, which
    // puts it just above. The lower bound of 0 stops the sign from flipping if the hidden amount
    // is larger than the height.
    val visibleControlHeightPx = (controlPanelHeightPx - hiddenPx).coerceAtLeast(minimumValue = 0)
    return when (this) {
        ControlPanelPlacement.TOP -> visibleControlHeightPx
        ControlPanelPlacement.BOTTOM -> -visibleControlHeightPx
    }
}

/**
 * The full-window message shown in place of the reading content when the module or book cannot be
 * displayed.
 */
@Composable
internal fun ErrorPane(error: BibleWindowError) {
    // Builds one localized message for each error subtype. The book message takes the book name
    // first and the module abbreviation second, matching the order its string resource expects.
    val message =
        when (error) {
            is BibleWindowError.SelectedBibleModuleNotAvailable ->
                stringResource(
                    Res.string.bible_module_selected_not_available_message,
                    error.moduleAbbreviation,
                )
            is BibleWindowError.SelectedBibleBookNotInModule ->
                stringResource(
                    Res.string.bible_module_book_not_in_module_message,
                    error.bookName,
                    error.moduleAbbreviation,
                )
            is BibleWindowError.AwaitingCloudModuleRestore ->
                stringResource(
                    Res.string.bible_module_awaiting_cloud_restore_message,
                    error.moduleAbbreviation,
                )
        }
    // Fills the window, insets the text by the 2xl spacing and centres it both ways, so a message
    // of any length stays away from the edges.
    Box(
        modifier = Modifier.fillMaxSize().padding(UiDimensions.space2xl),
        contentAlignment = Alignment.Center,
    ) {
        // The cloud-restore case is drawn as plain text in the interface foreground colour. The
        // other two errors go through ErrorMessage with the same typography.
        if (error is BibleWindowError.AwaitingCloudModuleRestore) {
            Text(
                text = message,
                color = interfaceStyleColors().foreground,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        } else {
            ErrorMessage(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Every change to the hidden distance should go through this function so both copies stay in step.
 */
internal fun setPanelHiddenPx(
    panelMotion: BibleWindowPanelMotion,
    panelHiddenPx: MutableFloatState,
    value: Float,
) {
    // The state drives recomposition of the panel offsets, while panelMotion is the copy handed to
    // the scroll content. If only one were written, the two would disagree about where the panel
    // is.
    panelHiddenPx.floatValue = value
    panelMotion.hiddenPx = value
}

// Closes every chrome menu except the one given as [active].
internal fun dismissChromeMenusExcept(
    overflowExpanded: Boolean,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    featuresMenuOpen: Boolean,
    onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    active: BibleWindowChromeMenu?,
) {
    // The overflow menu is closed in both its local flag and the host, and only when it is open,
    // so a closed menu causes no host callback.
    if (active != BibleWindowChromeMenu.CONTROL_OVERFLOW && overflowExpanded) {
        controlButtonsExpanded.value = false
        onControlOverflowMenuExpandedChanged(false)
    }
    if (active != BibleWindowChromeMenu.FEATURES && featuresMenuOpen) {
        onFeaturesMenuExpandedChanged(false)
    }
    // The status and window-type flags are set to false without checking them first, because they
    // are local state only.
    if (active != BibleWindowChromeMenu.STATUS) {
        statusMenuExpanded.value = false
    }
    if (active != BibleWindowChromeMenu.WINDOW_TYPE) {
        windowTypeMenuExpanded.value = false
    }
    // The find panel is closed by sending an event rather than writing state, and only when it is
    // open, so no extra toggle events are sent. Passing null for active closes every menu.
    if (active != BibleWindowChromeMenu.FIND && state.findInBook.open) {
        onEvent(BibleWindowUiEvent.FindPanelToggled(open = false))
    }
}

/**
 * Clears both the local overflow flag and the host's copy, in that order.
 */
private fun closeControlOverflow(
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
) {
    controlButtonsExpanded.value = false
    onControlOverflowMenuExpandedChanged(false)
}

// Offset of the control overflow menu, following the control panel as it hides.
private fun controlPanelOverflowOffset(
    controlPanelAutoHide: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeight: MutableState<Int>,
    panelHiddenPx: MutableFloatState,
): IntOffset {
    // Clamps the stored hidden distance to the measured height and then rounds it, for example
    // 29.6 becomes 30, before using it as the offset of the visible part.
    val controlPanelHiddenOffset = bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide,
        readControlPanelHeightPx(controlPanelHeight),
        readPanelHiddenPx(panelHiddenPx)
    ).roundToInt()
    // The menu only moves vertically, so x stays 0.
    return IntOffset(
        x = 0,
        y = controlPanelPlacement.overflowOffsetY(
            readControlPanelHeightPx(controlPanelHeight),
            controlPanelHiddenOffset
        )
    )
}

// Offset of the control panel itself while it is partly or fully hidden.
private fun Density.controlPanelOffset(
    controlPanelAutoHide: Boolean,
    controlPanelPlacement: ControlPanelPlacement,
    controlPanelHeight: MutableState<Int>,
    panelHiddenPx: MutableFloatState,
): IntOffset {
    // Uses the same clamping and rounding as the overflow offset, so the panel and its menu move
    // together pixel for pixel.
    val controlPanelHiddenOffset = bibleWindowControlPanelHiddenPx(
        controlPanelAutoHide,
        readControlPanelHeightPx(controlPanelHeight),
        readPanelHiddenPx(panelHiddenPx)
    ).roundToInt()
    // The offset sign comes from hiddenOffsetY, so a top panel moves up and a bottom panel moves
    // down.
    return IntOffset(
        x = 0,
        y = controlPanelPlacement.hiddenOffsetY(controlPanelHiddenOffset)
    )
}

/**
 * Stores the measured height. The hide helpers treat a height of 0 or less as not yet measured, so
 * the panel stays put until this has run with a positive height.
 */
private fun onControlPanelSizeChanged(controlPanelHeight: MutableState<Int>, size: IntSize) {
    writeControlPanelHeightPx(controlPanelHeight, size.height)
}

/**
 * Wraps the text in a DiagnosticLog event for the window's event handler.
 */
private fun onDiagnosticLog(onEvent: (BibleWindowUiEvent) -> Unit, message: String) {
    onEvent(BibleWindowUiEvent.DiagnosticLog(message))
}

private fun onControlButtonsConfigured(
    onControlButtonsConfigure: () -> Unit,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    controlButtonsExpanded: MutableState<Boolean>,
) {
    // The overflow menu is closed first and the host's configure callback runs after it.
    closeControlOverflow(onControlOverflowMenuExpandedChanged, controlButtonsExpanded)
    onControlButtonsConfigure()
}

// The expanded flag passed by the control panel is not used here.
private fun onTripleDotRequested(
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onTripleDotClicked: () -> Unit,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    // Passes the state, the event sink, the host callback and the status and window-type menu
    // flags to onTripleDotClick.
    onTripleDotClick(state, onEvent, onTripleDotClicked, statusMenuExpanded, windowTypeMenuExpanded)
}

private fun handleControlButtonsVerticalFling(
    state: BibleWindowState,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onControlButtonsVerticalFling: () -> Unit,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
) {
    // Clears the status and window-type menus and closes an open find panel before handing the
    // fling to the host. Unlike dismissChromeMenusExcept, it does not touch the overflow or
    // features menus.
    writeStatusMenuExpanded(statusMenuExpanded, false)
    writeWindowTypeMenuExpanded(windowTypeMenuExpanded, false)
    if (state.findInBook.open) {
        onEvent(BibleWindowUiEvent.FindPanelToggled(false))
    }
    onControlButtonsVerticalFling()
}

private fun onInlineControlButtonIdsChanged(
    onInlineControlButtonIdsChangedFromHost: (List<String>) -> Unit,
    inlineControlButtonIds: MutableState<List<String>>,
    ids: List<String>,
) {
    // The local list is updated first and the host is then given the same list, so both hold the
    // same inline button ids.
    writeInlineControlButtonIds(inlineControlButtonIds, ids)
    onInlineControlButtonIdsChangedFromHost(ids)
}

internal fun onControlButtonClicked(
    featuresMenuOpen: Boolean,
    onFeaturesMenuExpandedChanged: (Boolean) -> Unit,
    onEvent: (BibleWindowUiEvent) -> Unit,
    onActivateBibleWindow: () -> Unit,
    onControlButtonClick: (String) -> Unit,
    overflowExpanded: Boolean,
    onControlOverflowMenuExpandedChanged: (Boolean) -> Unit,
    state: BibleWindowState,
    controlButtonsExpanded: MutableState<Boolean>,
    statusMenuExpanded: MutableState<Boolean>,
    windowTypeMenuExpanded: MutableState<Boolean>,
    immediateScrollCommit: MutableState<(() -> Unit)?>,
    buttonId: String,
) {
    // The features button toggles its menu, closing the other chrome menus when opening.
    if (buttonId == "features") {
        // The new state is the opposite of the current one. When closed, opening is true, the
        // other menus are dismissed and the features menu opens. When open, the menu simply closes
        // and the other menus are left as they are. The early return means the overflow menu is
        // not closed for this button.
        val opening = !featuresMenuOpen
        if (opening) {
            dismissChromeMenusExcept(
                overflowExpanded, onControlOverflowMenuExpandedChanged,
                featuresMenuOpen, onFeaturesMenuExpandedChanged, state, onEvent,
                controlButtonsExpanded, statusMenuExpanded,
                windowTypeMenuExpanded, BibleWindowChromeMenu.FEATURES
            )
        }
        onFeaturesMenuExpandedChanged(opening)
        return
    }
    // Every button other than features closes the overflow menu first, since these buttons may
    // have been chosen from it.
    closeControlOverflow(onControlOverflowMenuExpandedChanged, controlButtonsExpanded)
    // The content-width button only asks for the width adjusters to be shown, and the host button
    // callback is not called.
    if (buttonId == "content_width") {
        onEvent(BibleWindowUiEvent.ContentWidthAdjustersRevealRequested)
        return
    }
    // The order matters: the window is activated, then the pending scroll position is committed,
    // and only then is the subheading requested, so the request is sent after the scroll position
    // has been committed.
    if (buttonId == "current_subheading") {
        onActivateBibleWindow()
        commitCurrentScrollPosition(immediateScrollCommit)
        onEvent(BibleWindowUiEvent.ShowCurrentSubheading)
    } else {
        // Any other id is passed to the host as is. Unknown ids are not filtered here.
        onControlButtonClick(buttonId)
    }
}

private fun onActionModeButtonsConfigured(
    onActionModeButtonsConfigure: () -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
) {
    // Closes the action-mode overflow before the host's configure callback runs.
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonsConfigure()
}

// The action mode overflow opens only when there are buttons to show in it.
private fun onActionModeButtonsExpandedChanged(
    overflowActionModeButtons: List<String>,
    actionModeButtonsExpanded: MutableState<Boolean>,
    expanded: Boolean,
) {
    // Opening is allowed only when the overflow list has entries. For example, expanded = true
    // with an empty list stores false. A request to close is always stored as false.
    writeActionModeButtonsExpanded(
        actionModeButtonsExpanded,
        expanded && overflowActionModeButtons.isNotEmpty()
    )
}

private fun onInlineActionModeButtonIdsChanged(
    inlineActionModeButtonIds: MutableState<List<String>>,
    ids: List<String>,
) {
    // Unlike the control-button version, the new ids are only stored locally and no host callback
    // is called.
    writeInlineActionModeButtonIds(inlineActionModeButtonIds, ids)
}

private fun onActionModeButtonClicked(
    onActionModeButtonClick: (String) -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    // The overflow is closed before the click is forwarded, so choosing an item from it also
    // dismisses it.
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonClick(buttonId)
}

private fun onActionModeButtonLongClicked(
    onActionModeButtonLongClick: (String) -> Unit,
    actionModeButtonsExpanded: MutableState<Boolean>,
    buttonId: String,
) {
    // Long clicks close the overflow in the same way before they are forwarded.
    writeActionModeButtonsExpanded(actionModeButtonsExpanded, false)
    onActionModeButtonLongClick(buttonId)
}

/**
 * The index is forwarded without any range check, so checking it is up to whoever handles the
 * event.
 */
private fun onHighlightColorSelected(onEvent: (BibleWindowUiEvent) -> Unit, colorIndex: Int) {
    onEvent(BibleWindowUiEvent.HighlightColorSelected(colorIndex))
}

/**
 * The underline type index is passed through unchanged, in the same way as the colour indices.
 */
private fun onUnderlineTypeSelected(onEvent: (BibleWindowUiEvent) -> Unit, typeIndex: Int) {
    onEvent(BibleWindowUiEvent.UnderlineTypeSelected(typeIndex))
}

private fun onUnderlineColorSelected(onEvent: (BibleWindowUiEvent) -> Unit, colorIndex: Int) {
    onEvent(BibleWindowUiEvent.UnderlineColorSelected(colorIndex))
}

/**
 * Stores the horizontal centre of the menu anchor in pixels. It starts as nullable state, so a
 * value exists only after the first report.
 */
private fun onControlMenuAnchorCenterXChanged(
    controlMenuAnchorCenterXPx: MutableState<Int?>,
    centerXPx: Int,
) {
    writeControlMenuAnchorCenterXPx(controlMenuAnchorCenterXPx, centerXPx)
}

/**
 * Sends every query edit as it is typed, without trimming. Submitting is a separate event below.
 */
private fun onFindQueryChanged(onEvent: (BibleWindowUiEvent) -> Unit, query: String) {
    onEvent(BibleWindowUiEvent.FindQueryChanged(query))
}

/**
 * Sends a toggle for one find option. The resulting on or off value is decided by the event
 * handler.
 */
private fun onFindOptionToggled(onEvent: (BibleWindowUiEvent) -> Unit, option: FindInBibleBookOption) {
    onEvent(BibleWindowUiEvent.FindOptionToggled(option))
}

/**
 * Sends the query exactly as it was submitted.
 */
private fun onFindSearchSubmitted(onEvent: (BibleWindowUiEvent) -> Unit, query: String) {
    onEvent(BibleWindowUiEvent.FindSearchSubmitted(query))
}

// Footnote links are resolved against the module shown in this window.
private fun onFootnoteBibleHyperlinkActivated(
    onEvent: (BibleWindowUiEvent) -> Unit,
    state: BibleWindowState,
    reference: BibleReference,
) {
    // Only the module abbreviation is replaced, with the other reference fields copied unchanged.
    // A footnote link naming another module is therefore opened in the module this window shows.
    onEvent(
        BibleWindowUiEvent.FootnoteBibleHyperlinkActivated(
            reference.copy(moduleAbbreviation = state.moduleAbbreviation)
        )
    )
}

/**
 * Expanded group ids are matched by exact, case-sensitive enum name. Ids with no match are
 * dropped, and null becomes an empty list. For example, a valid group name followed by an unknown
 * id gives a list with one group.
 */
private fun bindVersesSharingPreferencesChanged(onEvent: (BibleWindowUiEvent) -> Unit) =
    { preferences: VersesSharingPreferences, expandedGroupIds: List<String>?, unusedAction: VersesSharingAction ->
        onEvent(
            BibleWindowUiEvent.VersesSharingPreferencesChanged(
                preferences,
                expandedGroupIds.orEmpty().mapNotNull { id -> VersesSharingSettingsGroup.entries.firstOrNull { it.name == id } }
            )
        )
    }

/**
 * Only the preferences are placed in the primary-action event.
 */
private fun bindVersesSharingDialogPrimaryAction(onEvent: (BibleWindowUiEvent) -> Unit) =
    { preferences: VersesSharingPreferences, unusedMode: VersesSharingDialogMode ->
        onEvent(BibleWindowUiEvent.VersesSharingDialogPrimaryAction(preferences))
    }

/**
 * Each new filter text for the reading-place picker is sent as its own event.
 */
private fun bindReadingPlacePickerFilterChanged(onEvent: (BibleWindowUiEvent) -> Unit) = { query: String ->
    onEvent(BibleWindowUiEvent.ReadingPlacePickerFilterChanged(query))
}

/**
 * The selection is identified by its stable key string rather than by an object.
 */
private fun bindReadingPlacePickerSelectionChanged(onEvent: (BibleWindowUiEvent) -> Unit) = { stableKey: String ->
    onEvent(BibleWindowUiEvent.ReadingPlacePickerSelectionChanged(stableKey))
}

/**
 * Returns a dispatcher for the pronunciation editor's action ids. The editor passed in is captured
 * when the lambda is created, and its form is read each time the lambda is called.
 */
private fun bindWordPronunciationAction(
    editor: WordPronunciationEditorState,
    onEvent: (BibleWindowUiEvent) -> Unit,
): (String) -> Unit = { actionId: String ->
    when {
        // Toggles the form: IPA becomes RESPELLING, and any other form becomes IPA.
        actionId == "ipa" -> onEvent(
            BibleWindowUiEvent.SetWordPronunciationForm(
                if (editor.form == PronunciationForm.IPA) {
                    PronunciationForm.RESPELLING
                } else {
                    PronunciationForm.IPA
                }
            )
        )
        actionId == "default_to_current" -> onEvent(
            BibleWindowUiEvent.ToggleWordPronunciationPinToCurrentByDefault
        )
        // Strips the prefix and sends the rest as the set id, so "set:abc" sends "abc". Because
        // the when has no else branch, unmatched ids do nothing.
        actionId.startsWith("set:") -> onEvent(
            BibleWindowUiEvent.SetWordPronunciationSet(actionId.removePrefix("set:"))
        )
    }
}

/**
 * Sends the pronunciation filter text on each change, without trimming.
 */
private fun bindWordPronunciationFilter(onEvent: (BibleWindowUiEvent) -> Unit) = { query: String ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationFilter(query))
}

private fun bindWordPronunciationFilterFromBeginning(onEvent: (BibleWindowUiEvent) -> Unit) = { enabled: Boolean ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationFilterFromBeginning(enabled))
}

/**
 * The pin may be null, and it is forwarded as null along with the normalized word.
 */
private fun bindSelectWordPronunciationEntry(onEvent: (BibleWindowUiEvent) -> Unit) =
    { normalizedWord: String, pin: PronunciationVersePin? ->
        onEvent(BibleWindowUiEvent.SelectWordPronunciationEntry(normalizedWord, pin))
    }

private fun bindWordPronunciationWord(onEvent: (BibleWindowUiEvent) -> Unit) = { word: String ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationWord(word))
}

private fun bindWordPronunciationRespelling(onEvent: (BibleWindowUiEvent) -> Unit) = { value: TextFieldValue ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationRespelling(value))
}

private fun bindWordPronunciationIpa(onEvent: (BibleWindowUiEvent) -> Unit) = { value: TextFieldValue ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationIpa(value))
}

/**
 * The occurrence may be null, and a null value is passed through unchanged.
 */
private fun bindWordPronunciationOccurrence(onEvent: (BibleWindowUiEvent) -> Unit) = { occurrence: Int? ->
    onEvent(BibleWindowUiEvent.SetWordPronunciationOccurrence(occurrence))
}

/**
 * Sends one IPA character for insertion. Where it goes in the text is decided by the event
 * handler.
 */
private fun bindInsertWordPronunciationIpaCharacter(onEvent: (BibleWindowUiEvent) -> Unit) = { value: String ->
    onEvent(BibleWindowUiEvent.InsertWordPronunciationIpaCharacter(value))
}

/**
 * The display language and the label for an unspecified language are fixed when the lambda is
 * created. Each call passes null for the third argument of languageCodeDisplayName.
 */
private fun bindLanguageDisplayName(displayLanguageCode: String, unspecified: String) = { code: String ->
    languageCodeDisplayName(code, displayLanguageCode, null, unspecified)
}

private fun bindTtsLanguagePreference(onEvent: (BibleWindowUiEvent) -> Unit) = { preference: NoteTtsLanguagePreference ->
    onEvent(BibleWindowUiEvent.SetTtsLanguagePreference(preference))
}

/**
 * The four auto-off values are placed in the confirmation event in the same order they are
 * received.
 */
private fun bindTtsAutoOffConfirmation(onEvent: (BibleWindowUiEvent) -> Unit) =
    { numChapters: Int, inMinutes: Boolean, minutes: Int, alwaysLimitOnRegularStart: Boolean ->
        onEvent(BibleWindowUiEvent.ConfirmTtsAutoOffAndStart(numChapters, inMinutes, minutes, alwaysLimitOnRegularStart))
    }

/**
 * This and the following functions return no-op lambdas with matching parameter types, usable as
 * defaults for optional callbacks. Each call returns its own lambda.
 */
private fun bindDefaultHorizontalSwipe() = { _: Int, _: HorizontalSwipeDirection -> Unit }

private fun bindDefaultWordActivated() = { _: ModuleHtmlWordActivation -> Unit }

private fun bindDefaultReadingPlanCompletion() = { _: ReadingPlanItem -> Unit }

private fun bindDefaultReadingPlanAutoSelect() = { _: ReadingPlanItem -> Unit }

private fun bindDefaultContentWidthControlsAvailability() = { _: Boolean -> Unit }

private fun bindDefaultDiagnosticText() = { _: String -> Unit }

private fun bindDefaultPositionText() = { _: String -> Unit }

/**
 * Ignores both the id and the bounds rectangle.
 */
private fun bindDefaultAnchorBounds() = { _: String, _: Rect -> Unit }

private fun bindDefaultControlButtonId() = { _: String -> Unit }

private fun bindDefaultElevationScale() = { _: Float -> Unit }

private fun bindDefaultControlButtonIndex() = { _: Int -> Unit }

private fun bindDefaultActionModeButtonIndex() = { _: Int -> Unit }

/**
 * Ignores the rate change in the same way as the other no-op defaults.
 */
private fun bindDefaultTtsRateDelta() = { _: Int -> Unit }
