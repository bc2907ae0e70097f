/*
 * Draws the scrolling Bible text lines onto a Compose canvas and attaches the pointer gestures
 * that scroll, tap, select, mark up and open context menus over that text. The composable turns
 * the action mode state into a set of pointer-mode flags and wraps the latest parameters in
 * rememberUpdatedState, so that long-lived pointer-input blocks and the lambdas handed to them
 * read fresh values without restarting. The private helpers below it convert a view position into
 * content coordinates by subtracting the content origin X and adding the controller's draw offset
 * Y. They then choose an action and report it through the onEvent callback. Drawing reads the
 * composition-time values directly, while gestures read them through the updated states.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.diagnostics.agentDebugLog
import ua.fenvovan.mp.common.ui.control.WindowControlButtonDescriptor
import ua.fenvovan.mp.common.ui.gesture.LocalBibleTextGesturesEnabled
import ua.fenvovan.mp.common.ui.gesture.LocalPlatformPointerGestures
import ua.fenvovan.mp.common.ui.graphics.toComposeColorFromArgb
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bible.content.BibleContentWordKind
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupSnapshot
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeDirection
import ua.fenvovan.mp.domain.profile.bible.ScreenQuarterTapAction
import ua.fenvovan.mp.domain.profile.bible.ScreenQuartersTapActions
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.domain.readingplace.ReadingPlace
import ua.fenvovan.mp.domain.readingplan.ReadingPlanItem
import ua.fenvovan.mp.feature.annotation.AnnotationsInBibleTextBook
import ua.fenvovan.mp.feature.bible.actionmode.BibleActionModeState
import ua.fenvovan.mp.feature.bible.balloon.BalloonOutsideTapTarget
import ua.fenvovan.mp.feature.bible.footnote.BibleFootnoteViewerState
import ua.fenvovan.mp.feature.bible.markup.editor.BibleRemarkEditorState
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.reflect.KFunction
import ua.fenvovan.mp.domain.bible.content.BibleContentWordActivationType

/**
 * Recomputes the mode flags on every recomposition from the action mode state and the parameters,
 * then builds one Box whose modifier chain holds the gesture handlers and whose content holds the
 * two context menus and, when there are lines, the canvas. An empty snapshot still composes the
 * Box and its menus, but no canvas is drawn, and the drag-paint detector returns at once.
 */
@Composable
fun BibleScrollCanvas(
    snapshot: BibleScrollLinesSnapshot,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance? = null,
    controller: BibleScrollController,
    viewportHeightPx: Int,
    viewportWidthPx: Int = 0,
    contentOriginXPx: Int,
    contentWidthPx: Int,
    textPrepareEngine: BibleTextPrepareEngine,
    density: Density,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation? = null,
    findMatchHighlightBounds: List<BibleScrollWordContentBounds> = emptyList(),
    markupSnapshot: BibleMarkupSnapshot,
    showWordsHighlighting: Boolean,
    showRemarks: Boolean,
    showAnnotations: Boolean = false,
    showAnnotationBackground: Boolean = false,
    bookAnnotations: AnnotationsInBibleTextBook = AnnotationsInBibleTextBook.EMPTY,
    readingPlanItem: ReadingPlanItem? = null,
    readingPlaces: List<ReadingPlace> = emptyList(),
    readingPlanBookNumber: Int = 0,
    actionModeState: BibleActionModeState,
    selectIndividualWords: Boolean,
    gestureStableKey: Any,
    remarkEditor: BibleRemarkEditorState? = null,
    footnoteViewer: BibleFootnoteViewerState? = null,
    remarkBalloonBodyBounds: Rect? = null,
    footnoteBalloonBodyBounds: Rect? = null,
    articleBalloonOutsideTapTarget: BalloonOutsideTapTarget? = null,
    screenQuartersTapActions: ScreenQuartersTapActions = ScreenQuartersTapActions.DEFAULT,
    onQuartersTapAction: (ScreenQuarterTapAction) -> Unit = {},
    tapSettings: BibleScrollTapSettings = BibleScrollTapSettings(),
    recognizeGestures: Boolean = true,
    longTouchStartsSelection: Boolean = true,
    onOneFingerHorizontalSwipe: (HorizontalSwipeDirection) -> Unit = {},
    onMakeVerseCurrent: (BibleChapterVerse) -> Unit = {},
    actionModeButtons: List<WindowControlButtonDescriptor> = emptyList(),
    onEvent: (BibleWindowUiEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val lines = snapshot.lines
    // Gates canvas drawing, the drag-paint detector, the lift gestures and the context menu
    // gestures, and is also a restart key for the drag-paint pointer input.
    val hasLines = lines.isNotEmpty()
    val otherHighlightColor = appearance.wordHighlightColorArgb.toComposeColorFromArgb()
    val verseSelectionColor = appearance.verseSelectionBackgroundColorArgb.toComposeColorFromArgb()
    val wordCenteredPaddingH = appearance.wordActivationPaddingHorizontalPx
    val wordCenteredPaddingV = appearance.wordActivationPaddingVerticalPx
    val backgroundColor = appearance.backgroundColorArgb.toComposeColorFromArgb()
    val lineBottomBorderColor = interfaceStyleColors().separator
    // Clamped so that a zero or negative height never reaches the tap gestures; for example, 0
    // becomes 1.
    val viewportHeight = viewportHeightPx.coerceAtLeast(1)
    val contentLeftPx = contentOriginXPx.toFloat()
    val contentWidthLimitPx = contentWidthPx.toFloat()
    // The TTS submode allows verse selection by touch only while speech is not playing; once
    // speaking starts, this flag is false.
    val ttsSelectChromeEditable = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.TTS &&
        !actionModeState.ttsSpeaking
    // Verse selection by touch applies in editable TTS, or in SELECT when individual words are
    // off. Because the word flag below needs SELECT with individual words on, the two flags are
    // never true together.
    val longTapVerseSelectionPointer = ttsSelectChromeEditable ||
        (
            actionModeState.active &&
                actionModeState.submode == BibleActionModeSubmode.SELECT &&
                !actionModeState.selectingIndividualWords
            )
    val longTapWordSelectionPointer = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.SELECT &&
        actionModeState.selectingIndividualWords
    // The submode has a single value, so at most one of the highlight, underline, erase and remark
    // flags is true at a time.
    val highlightWordTapPointer = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.HIGHLIGHT
    val underlineWordTapPointer = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.UNDERLINE
    val eraseWordTapPointer = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.ERASE
    val remarkWordTapPointer = actionModeState.active &&
        actionModeState.submode == BibleActionModeSubmode.REMARK
    // Remark taps are kept out of this group because handleWordTap first tries a remark marker
    // under the finger when remark mode is on.
    val markupWordTapPointer =
        highlightWordTapPointer || underlineWordTapPointer || eraseWordTapPointer
    val verseSelection = actionModeState.verseSelection
    // The selection overlay is drawn only in SELECT or TTS. The context menu below needs only an
    // active action mode and a non-empty selection, whatever the submode.
    val showVerseSelectionHighlight = actionModeState.active &&
        verseSelection.hasSelection() &&
        (
            actionModeState.submode == BibleActionModeSubmode.SELECT ||
                actionModeState.submode == BibleActionModeSubmode.TTS
            )
    val showSelectionContextMenu = actionModeState.active &&
        verseSelection.hasSelection()
    // Inside action mode, the long-press entry follows the state's own word flag, except in TTS,
    // which forces verses. For example, active TTS with selectingIndividualWords true gives false.
    // Outside action mode, the selectIndividualWords parameter is used.
    val effectiveSelectIndividualWordsForLongPress = if (actionModeState.active) {
        actionModeState.selectingIndividualWords &&
            actionModeState.submode != BibleActionModeSubmode.TTS
    } else {
        selectIndividualWords
    }
    // All of these states are keyed on gestureStableKey, so a new key resets the pressed
    // annotation, its tick counter and both context menus. The pressed id is kept as a State
    // object as well as a delegate because drawing takes the State itself.
    val pressedAnnotationIdState = remember(gestureStableKey) { mutableStateOf<String?>(null) }
    var pressedAnnotationId by pressedAnnotationIdState
    // Counts annotation presses; 0 means none yet. Each press increments it, which restarts the
    // effect below.
    var pressedAnnotationClearTick by remember(gestureStableKey) { mutableIntStateOf(0) }
    var selectionContextMenuAnchor by remember(gestureStableKey) { mutableStateOf<Offset?>(null) }
    var verseContextMenu by remember(gestureStableKey) {
        mutableStateOf<BibleVerseContextMenuTarget?>(null)
    }
    // Drops the pressed-annotation highlight shortly after each annotation tap.
    LaunchedEffect(pressedAnnotationClearTick) {
        // Skips the first composition, where no press has happened, so nothing is cleared
        // needlessly.
        if (pressedAnnotationClearTick == 0) return@LaunchedEffect
        // A press during the wait bumps the tick, cancels this effect and starts a new one. The id
        // is therefore cleared 220 ms after the last press, not the first.
        delay(220L)
        pressedAnnotationId = null
    }
    LaunchedEffect(showSelectionContextMenu) {
        // Drops a stale anchor once the selection menu no longer applies, so that it does not
        // reopen at an old spot when a selection appears again.
        if (!showSelectionContextMenu) {
            selectionContextMenuAnchor = null
        }
    }

    // The pointer-input blocks and gesture lambdas outlive a recomposition, so they read the
    // snapshot and callback through these holders to get the current values without being
    // recreated.
    val latestSnapshot by rememberUpdatedState(snapshot)
    val latestOnEvent by rememberUpdatedState(onEvent)
    val platformPointerGestures = LocalPlatformPointerGestures.current
    // Remembered per platform gestures object, so the same function instance is kept across
    // recompositions until that object changes.
    val isPrecisePointingDevice = remember(platformPointerGestures) {
        { type: PointerType -> platformPointerGestures.isPrecisePointingDevice(type) }
    }
    val currentIsPrecisePointingDevice by rememberUpdatedState(isPrecisePointingDevice)
    val currentLongTapVerseSelectionPointer by rememberUpdatedState(longTapVerseSelectionPointer)
    val currentLongTapWordSelectionPointer by rememberUpdatedState(longTapWordSelectionPointer)
    val currentMarkupWordTapPointer by rememberUpdatedState(markupWordTapPointer)
    val currentRemarkWordTapPointer by rememberUpdatedState(remarkWordTapPointer)
    val currentShowRemarks by rememberUpdatedState(showRemarks)
    val currentShowAnnotations by rememberUpdatedState(showAnnotations)
    rememberUpdatedState(showAnnotationBackground)
    val currentBookAnnotations by rememberUpdatedState(bookAnnotations)
    val currentAppearance by rememberUpdatedState(appearance)
    val currentActionModeActive by rememberUpdatedState(actionModeState.active)
    val currentLongTouchStartsSelection by rememberUpdatedState(longTouchStartsSelection)
    val currentEffectiveSelectIndividualWordsForLongPress by rememberUpdatedState(
        effectiveSelectIndividualWordsForLongPress,
    )
    val currentRemarkEditor by rememberUpdatedState(remarkEditor)
    val currentFootnoteViewer by rememberUpdatedState(footnoteViewer)
    val currentRemarkBalloonBodyBounds by rememberUpdatedState(remarkBalloonBodyBounds)
    val currentFootnoteBalloonBodyBounds by rememberUpdatedState(footnoteBalloonBodyBounds)
    val currentContentOriginXPx by rememberUpdatedState(contentOriginXPx)
    val currentContentWidthPx by rememberUpdatedState(contentWidthPx)
    val currentScreenQuartersTapActions by rememberUpdatedState(screenQuartersTapActions)
    val currentOnQuartersTapAction by rememberUpdatedState(onQuartersTapAction)
    // These two are kept as State objects rather than delegates because
    // handleQuartersTapIfConfigured takes the State and reads its value only when the tap arrives.
    val latestScreenQuartersTapActions = rememberUpdatedState(screenQuartersTapActions)
    val latestOnQuartersTapAction = rememberUpdatedState(onQuartersTapAction)
    val currentTapSettings by rememberUpdatedState(tapSettings)
    val currentShowSelectionContextMenu by rememberUpdatedState(showSelectionContextMenu)
    // When false, only the drag-scroll modifiers are attached; taps, selection, swipes and
    // modifier clicks are not wired.
    val currentBibleTextGesturesEnabled = LocalBibleTextGesturesEnabled.current
    // Painters for the filled and outlined reading place marker, handed to the drawing code with
    // the foreground color.
    val markerFillPainter = rememberVectorPainter(FenvoVanIcons.locationOnFilled)
    val markerContourPainter = rememberVectorPainter(FenvoVanIcons.locationOn)
    val markerContourColor = interfaceStyleColors().foreground
    // The modifier chain is built in a fixed order: balloon dismissal, then either the scroll-only
    // pair or the full gesture stack, then the context menu gestures.
    Box(
        modifier = modifier
            .fillMaxSize()
            .bibleScrollBalloonDismissGestures(
                remarkEditor = currentRemarkEditor,
                remarkBalloonBodyBounds = currentRemarkBalloonBodyBounds,
                footnoteViewer = currentFootnoteViewer,
                footnoteBalloonBodyBounds = currentFootnoteBalloonBodyBounds,
                articleBalloonOutsideTapTarget = articleBalloonOutsideTapTarget,
                onEvent = onEvent,
            )
            .then(
                if (!currentBibleTextGesturesEnabled) {
                    // Text gestures are off, so only drag scrolling and its overlay are attached.
                    Modifier
                        .bibleWindowScrollDrag(controller)
                        .bibleWindowScrollDragOverlay(controller)
                } else {
                // Modifier clicks ask modifierClickHandlerFor which handler fits the current
                // modifier keys; when no action applies, it gets null.
                Modifier
                    .bibleScrollModifierClickSelection(
                        isPrecise = { type -> currentIsPrecisePointingDevice(type) },
                        resolveAction = modifierClickHandlerFor(
                            controller = controller,
                            snapshot = { latestSnapshot },
                            actionModeActive = { currentActionModeActive },
                            selectVerseTouches = { currentLongTapVerseSelectionPointer },
                            selectWordTouches = { currentLongTapWordSelectionPointer },
                            horizontalPaddingPx = wordCenteredPaddingH,
                            verticalPaddingPx = wordCenteredPaddingV,
                            contentOriginXPx = { currentContentOriginXPx },
                            selectingIndividualWordsForEntry = { currentEffectiveSelectIndividualWordsForLongPress },
                            onEvent = { latestOnEvent },
                        ),
                    )
                    // Restarts the drag-paint detector when the key, the content or the detector kind changes.
                    .pointerInput(
                        gestureStableKey,
                        hasLines,
                        dragPaintUsesWordDetector(
                            actionModeActive = actionModeState.active,
                            selectWordTouches = longTapWordSelectionPointer,
                            markupWordTouches = markupWordTapPointer,
                            selectVerseTouches = longTapVerseSelectionPointer,
                            selectIndividualWords = selectIndividualWords,
                        ),
                        block = PointerInputEventHandler {
                        // Logs each start or restart of this block with the last 40 characters of
                        // the key, the content flag and the action mode flag.
                        agentDebugLog(
                            hypothesisId = "canvas",
                            location = "drag-paint pointerInput (re)started",
                            data = mapOf(
                                "key" to gestureStableKey.toString().takeLast(40),
                                "hasContent" to hasLines.toString(),
                                "actionMode" to actionModeState.active.toString(),
                            ),
                            message = "run LP",
                        )
                        // With no lines, the block ends without a detector. Because hasLines is a
                        // restart key, the block runs again once content arrives.
                        if (!hasLines) {
                            return@PointerInputEventHandler
                        }
                        // Recomputed from the updated states at block start. The key computed
                        // outside from composition values restarts the block whenever this choice
                        // flips, so the detector kind matches the current mode.
                        val usesWordDetector = dragPaintUsesWordDetector(
                            actionModeActive = currentActionModeActive,
                            selectWordTouches = currentLongTapWordSelectionPointer,
                            markupWordTouches = currentMarkupWordTapPointer,
                            selectVerseTouches = currentLongTapVerseSelectionPointer,
                            selectIndividualWords = selectIndividualWords,
                        )
                        // Both detectors take the same inputs. The scroll offset is rounded to
                        // whole pixels, and the origin, action mode, scroll generation and
                        // idle-touch flag are read through lambdas at event time.
                        if (usesWordDetector) {
                            detectBibleWordSelectionDragPaint(
                                snapshot = { latestSnapshot },
                                scrollY = { controller.drawOffsetPx.roundToInt() },
                                contentOriginXPx = { currentContentOriginXPx },
                                horizontalPaddingPx = wordCenteredPaddingH,
                                verticalPaddingPx = wordCenteredPaddingV,
                                actionModeActive = { currentActionModeActive },
                                userScrollGeneration = { controller.userScrollGeneration },
                                isPrecise = { type -> currentIsPrecisePointingDevice(type) },
                                idleTouchEntryAllowed = { currentLongTouchStartsSelection },
                                onEvent = latestOnEvent,
                            )
                        } else {
                            detectBibleVerseSelectionDragPaint(
                                snapshot = { latestSnapshot },
                                scrollY = { controller.drawOffsetPx.roundToInt() },
                                contentOriginXPx = { currentContentOriginXPx },
                                horizontalPaddingPx = wordCenteredPaddingH,
                                verticalPaddingPx = wordCenteredPaddingV,
                                actionModeActive = { currentActionModeActive },
                                userScrollGeneration = { controller.userScrollGeneration },
                                isPrecise = { type -> currentIsPrecisePointingDevice(type) },
                                idleTouchEntryAllowed = { currentLongTouchStartsSelection },
                                onEvent = latestOnEvent,
                            )
                        }
                    },
                )
                .bibleHorizontalScrollGestureLock(controller)
                .bibleOneFingerLiftGestures(
                    currentBibleTextGesturesEnabled &&
                        recognizeGestures &&
                        hasLines &&
                        !currentActionModeActive,
                    currentBibleTextGesturesEnabled && recognizeGestures && hasLines,
                    controller,
                    onOneFingerHorizontalSwipe,
                    { latestSnapshot },
                    { controller.drawOffsetPx.roundToInt() },
                    { currentContentOriginXPx },
                    wordCenteredPaddingH,
                    wordCenteredPaddingV,
                    { currentTapSettings.wordActions },
                    {
                        // True when any tap-driven action-mode pointer mode is on: verse
                        // selection, word selection, markup or remark. Of the two enabling flags
                        // above, the first also requires action mode to be inactive, while the
                        // second does not.
                        currentLongTapVerseSelectionPointer ||
                            currentLongTapWordSelectionPointer ||
                            currentMarkupWordTapPointer ||
                            currentRemarkWordTapPointer
                    },
                    { event -> latestOnEvent(event) },
                )
                .bibleWindowScrollDrag(controller)
                .bibleScrollCanvasTapGestures(
                    gestureStableKey,
                    hasLines,
                    { latestSnapshot },
                    { controller.drawOffsetPx.roundToInt() },
                    contentOriginXPx,
                    wordCenteredPaddingH,
                    wordCenteredPaddingV,
                    currentTapSettings,
                    currentLongTapVerseSelectionPointer,
                    currentLongTapWordSelectionPointer,
                    currentMarkupWordTapPointer,
                    currentRemarkWordTapPointer,
                    currentActionModeActive,
                    { position, widthPx, heightPx ->
                        handleQuartersTapIfConfigured(
                            latestScreenQuartersTapActions,
                            latestOnQuartersTapAction,
                            position,
                            widthPx,
                            heightPx,
                        )
                    },
                    { position ->
                        handleWordTap(
                            controller,
                            wordCenteredPaddingH,
                            wordCenteredPaddingV,
                            { currentContentOriginXPx },
                            { currentLongTapVerseSelectionPointer },
                            { latestSnapshot },
                            latestOnEvent,
                            { currentLongTapWordSelectionPointer },
                            { currentMarkupWordTapPointer },
                            { currentRemarkWordTapPointer },
                            position,
                        )
                    },
                    { position, activationType ->
                        activateRemarkMarkerAt(
                            controller,
                            wordCenteredPaddingH,
                            wordCenteredPaddingV,
                            { currentContentOriginXPx },
                            { currentRemarkWordTapPointer },
                            { latestSnapshot },
                            latestOnEvent,
                            { currentShowRemarks },
                            { currentActionModeActive },
                            position,
                            activationType,
                        )
                    },
                    { position ->
                        relocateRemarkEditor(
                            controller,
                            { latestSnapshot },
                            { currentContentOriginXPx },
                            latestOnEvent,
                            position,
                        )
                    },
                    { position ->
                        handleLongPressSelection(
                            controller,
                            wordCenteredPaddingH,
                            wordCenteredPaddingV,
                            { currentActionModeActive },
                            { currentEffectiveSelectIndividualWordsForLongPress },
                            { latestSnapshot },
                            { currentContentOriginXPx },
                            latestOnEvent,
                            position,
                        )
                    },
                    currentRemarkEditor?.isEditing == true,
                    currentShowAnnotations,
                    currentBookAnnotations,
                    currentAppearance,
                    currentContentWidthPx,
                    viewportHeight,
                    viewportWidthPx,
                    { id ->
                        pressedAnnotationId = id
                        // A null id only clears the highlight. A non-null id sets it and bumps the
                        // tick, so the effect clears it again 220 ms later.
                        if (id != null) {
                            pressedAnnotationClearTick++
                        }
                    },
                    latestOnEvent,
                )
                .bibleWindowScrollDragOverlay(controller)
                .bibleActionModeLongPressGestures(
                    gestureStableKey = gestureStableKey,
                    snapshot = snapshot,
                    scrollController = controller,
                    contentOriginXPx = contentOriginXPx,
                    horizontalPaddingPx = wordCenteredPaddingH,
                    verticalPaddingPx = wordCenteredPaddingV,
                    selectingIndividualWords = effectiveSelectIndividualWordsForLongPress,
                    remarkEditorEditing = remarkEditor?.isEditing == true,
                    onEvent = onEvent,
                )
                },
            )
            .bibleScrollSelectionContextMenuGestures(currentBibleTextGesturesEnabled && hasLines) { position ->
                val drawOffsetPx = controller.drawOffsetPx.roundToInt()
                // When the selection menu applies, it is anchored at the pointer. Otherwise the
                // verse under the pointer is looked up in content coordinates, and no verse leaves
                // the verse menu hidden. For example, position (120, 40), origin 16 and
                // drawOffsetPx 800.4 rounded to 800 give a content offset of (104, 840).
                if (currentShowSelectionContextMenu) {
                    selectionContextMenuAnchor = position
                } else {
                    verseContextMenu = latestSnapshot
                        .findVerseForSelectionAtContentOffset(
                            contentOffsetX = position.x - currentContentOriginXPx,
                            contentOffsetY = position.y + drawOffsetPx,
                        )
                        ?.let { verse -> BibleVerseContextMenuTarget(anchor = position, verse = verse) }
                }
            },
    ) {
        // The selection menu shows while an anchor is set, and its dismiss callback clears the
        // anchor.
        selectionContextMenuAnchor?.let { anchor ->
            BibleScrollSelectionContextMenu(
                anchor,
                actionModeButtons,
                { selectionContextMenuAnchor = null },
                onEvent,
            )
        }
        // The verse menu's action passes the captured verse to onMakeVerseCurrent, and its dismiss
        // callback clears the target.
        verseContextMenu?.let { target ->
            BibleScrollVerseContextMenu(
                target.anchor,
                { onMakeVerseCurrent(target.verse) },
                { verseContextMenu = null },
            )
        }
        if (hasLines) {
            // Keyed on the verse selection, so each new selection value composes the Canvas afresh
            // and its draw block runs with the new selection.
            key(verseSelection) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Drawing uses the composition-time values rather than the updated states. A
                    // missing alternate appearance falls back to the main one.
                    drawBibleScrollCanvasContent(
                        controller = controller,
                        snapshot = snapshot,
                        scrollLines = lines,
                        pageColor = backgroundColor,
                        findMatchHighlightBounds = findMatchHighlightBounds,
                        showVerseSelectionOverlay = showVerseSelectionHighlight,
                        readingPlanItem = readingPlanItem,
                        appearance = appearance,
                        showAnnotations = showAnnotations,
                        bookAnnotations = bookAnnotations,
                        contentOriginX = contentLeftPx,
                        contentWidth = contentWidthLimitPx,
                        showAnnotationBackground = showAnnotationBackground,
                        separatorColor = lineBottomBorderColor,
                        readingPlanBookNumber = readingPlanBookNumber,
                        readingPlaces = readingPlaces,
                        density = density,
                        verseSelectionColor = verseSelectionColor,
                        selectWordTouches = longTapWordSelectionPointer,
                        verseSelection = verseSelection,
                        pressedAnnotationIdDelegate = pressedAnnotationIdState,
                        showWordsHighlighting = showWordsHighlighting,
                        markupSnapshot = markupSnapshot,
                        textPrepareEngine = textPrepareEngine,
                        highlightColor = otherHighlightColor,
                        horizontalPaddingPx = wordCenteredPaddingH,
                        verticalPaddingPx = wordCenteredPaddingV,
                        highlightedWordKey = highlightedWordKey,
                        highlightedWordKind = highlightedWordKind,
                        highlightedScrollWordLocation = highlightedScrollWordLocation,
                        selectVerseTouches = longTapVerseSelectionPointer,
                        alternateAppearance = alternateAppearance ?: appearance,
                        readingPlaceMarkerContourColor = markerContourColor,
                        readingPlaceMarkerFillPainter = markerFillPainter,
                        readingPlaceMarkerContourPainter = markerContourPainter,
                    )
                }
            }
        }
    }
}

/**
 * Chooses the word drag-paint detector (true) or the verse one (false). Word or markup touches
 * always choose words, and verse touches choose verses. Otherwise, words are chosen only outside
 * action mode with selectIndividualWords on. For example, active REMARK mode sets none of the
 * three touch flags, and action mode is active, so the result is false and the verse detector is
 * used.
 */
internal fun dragPaintUsesWordDetector(
    actionModeActive: Boolean,
    selectWordTouches: Boolean,
    markupWordTouches: Boolean,
    selectVerseTouches: Boolean,
    selectIndividualWords: Boolean,
): Boolean =
    if (selectWordTouches || markupWordTouches) {
        true
    } else if (selectVerseTouches) {
        false
    } else {
        !actionModeActive && selectIndividualWords
    }

/**
 * Places each word at the content origin plus its xPx horizontally. Vertically, it sits at the
 * line's scroll position plus the word's top within the line, minus the scroll offset. For
 * example, a line at 1200, a word top of 4 and a scrollY of 1000 put the word at y 204.
 */
internal fun DrawScope.drawBibleScrollLineWords(
    lineIndex: Int,
    line: BibleScrollLine,
    scrollY: Float,
    textPrepareEngine: BibleTextPrepareEngine,
    highlightColor: Color,
    contentOriginXPx: Float,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    highlightedWordKey: BibleWordKey?,
    highlightedWordKind: BibleContentWordKind?,
    highlightedScrollWordLocation: BibleScrollWordLocation?,
    drawActivationHighlight: Boolean,
    appearance: BibleTextAppearance,
    alternateAppearance: BibleTextAppearance? = null,
) {
    // Draw word by word: the activation highlight goes behind the text, and words flagged as
    // clipped are limited to their own bounds.
    for ((wordIndex, word) in line.words.withIndex()) {
        // An empty word gets neither a highlight nor text.
        if (word.text.isEmpty()) continue
        val wordTopLeft = Offset(
            x = contentOriginXPx + word.xPx,
            y = line.scrollY + line.wordTopPx(word) - scrollY,
        )
        // The backdrop is drawn before the text, so the text stays on top, and only when the
        // caller enables activation highlighting and the word matches the key, kind or location.
        if (
            drawActivationHighlight &&
            isWordActivationHighlighted(
                lineIndex = lineIndex,
                wordIndex = wordIndex,
                word = word,
                highlightedWordKey = highlightedWordKey,
                highlightedWordKind = highlightedWordKind,
                highlightedScrollWordLocation = highlightedScrollWordLocation,
            )
        ) {
            // The bounds come back in content space with padding applied, so X is shifted by the
            // origin, Y by the scroll offset, and the size is taken from the edge differences.
            val backdropBounds = word.activationHighlightBoundsInContentSpace(
                line = line,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
            )
            drawRect(
                color = highlightColor,
                topLeft = Offset(contentOriginXPx + backdropBounds.left, backdropBounds.top - scrollY),
                size = Size(
                    width = backdropBounds.right - backdropBounds.left,
                    height = backdropBounds.bottom - backdropBounds.top,
                ),
            )
        }
        // Wrapped in a lambda so the same paint call serves both the clipped and the unclipped
        // path.
        val paintWord = {
            textPrepareEngine.drawSingleLine(
                scope = this,
                text = word.text,
                style = BibleScrollAppearanceColors.paintTypography(
                    line,
                    word,
                    appearance,
                    alternateAppearance,
                ),
                direction = word.direction,
                leftPx = wordTopLeft.x,
                topPx = wordTopLeft.y,
            )
        }
        // The clip uses at least 1 pixel per side, so a word with zero width or height, for
        // example 0, gets a 1-pixel clip instead of an empty one.
        if (word.glyphsClippedToWidth) {
            withTransform(transformBlock = {
                clipRect(
                    left = wordTopLeft.x,
                    top = wordTopLeft.y,
                    right = wordTopLeft.x + word.widthPx.coerceAtLeast(1),
                    bottom = wordTopLeft.y + word.heightPx.coerceAtLeast(1),
                )
            }) {
                paintWord()
            }
        } else {
            paintWord()
        }
    }
}

/**
 * Reads the tap settings from the State at call time.
 */
private fun tapSettingsOf(latestTapSettings: State<BibleScrollTapSettings>): BibleScrollTapSettings {
    return latestTapSettings.value
}

/**
 * Reads the context-menu flag from the State at call time.
 */
private fun showActionModeContextMenuOf(latestShowActionModeContextMenu: State<Boolean>): Boolean {
    return latestShowActionModeContextMenu.value
}

/**
 * Picks the quarter from which half of the viewport the tap falls in. For example, width 1080,
 * height 1920 and a tap at (300, 1500) give left true and top false, so the bottom-left action is
 * taken. A NONE action invokes nothing. Both States are read at tap time.
 */
private fun handleQuartersTapIfConfigured(
    latestScreenQuartersTapActions: State<ScreenQuartersTapActions>,
    latestOnQuartersTapAction: State<(ScreenQuarterTapAction) -> Unit>,
    offset: Offset,
    viewportWidthPx: Float,
    viewportHeightPxForTap: Float,
) {
    val action = latestScreenQuartersTapActions.value.actionFor(
        offset.x < viewportWidthPx / 2f,
        offset.y < viewportHeightPxForTap / 2f,
    )
    if (action != ScreenQuarterTapAction.NONE) {
        latestOnQuartersTapAction.value.invoke(action)
    }
}

// The latest precision check is held as a function reference taking the pointer type.
@Suppress("UNCHECKED_CAST")
private fun isPreciseOf(latestIsPrecise: State<KFunction<Boolean>>, type: PointerType): Boolean {
    // The cast assumes the stored reference takes a PointerType and returns Boolean.
    return (latestIsPrecise.value as (PointerType) -> Boolean)(type)
}

/**
 * Moves the click into content coordinates with the unrounded draw offset. Word toggles use the
 * word padding, while verse toggles do not. Extend and enter both go through the action mode long
 * press with one finger. Individual words are used only for ENTER_SELECTION when the entry flag is
 * on, so extending always works on verses.
 */
private fun performModifierClick(
    controller: BibleScrollController,
    action: BibleModifierClickAction,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    snapshot: () -> BibleScrollLinesSnapshot,
    selectingIndividualWordsForEntry: () -> Boolean,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx
    when (action) {
        BibleModifierClickAction.TOGGLE_WORD -> toggleBibleScrollWordAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            onEvent = onEvent,
        )

        BibleModifierClickAction.TOGGLE_VERSE -> toggleBibleScrollVerseAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            onEvent = onEvent,
        )

        BibleModifierClickAction.EXTEND_VERSE_RANGE,
        BibleModifierClickAction.ENTER_SELECTION,
        -> triggerActionModeLongPress(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            fingerCount = 1,
            selectingIndividualWords = action == BibleModifierClickAction.ENTER_SELECTION && selectingIndividualWordsForEntry(),
            onEvent = onEvent,
        )
    }
}

// Gives, for the pressed modifier keys, the click handler to run, or null when the click
// resolves to no modifier action. The second flag is not used.
private fun modifierClickHandlerFor(
    controller: BibleScrollController,
    snapshot: () -> BibleScrollLinesSnapshot,
    actionModeActive: () -> Boolean,
    selectVerseTouches: () -> Boolean,
    selectWordTouches: () -> Boolean,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    selectingIndividualWordsForEntry: () -> Boolean,
    onEvent: () -> (BibleWindowUiEvent) -> Unit,
): (Boolean, Boolean) -> ((Offset) -> Unit)? = { ctrlPressed, _ ->
    val action = resolveBibleModifierClickAction(
        ctrlPressed,
        snapshot().lines.isNotEmpty(),
        actionModeActive(),
        selectVerseTouches(),
        selectWordTouches(),
    )
    if (action != null) {
        { offset: Offset ->
            performModifierClick(
                controller = controller,
                action = action,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                contentOriginXPx = contentOriginXPx,
                snapshot = snapshot,
                selectingIndividualWordsForEntry = selectingIndividualWordsForEntry,
                onEvent = onEvent(),
                offset = offset,
            )
        }
    } else {
        // No modifier action applies, so no handler is returned.
        null
    }
}

/**
 * Sends the event through whatever callback the State holds at call time.
 */
private fun forwardEvent(latestOnEvent: State<(BibleWindowUiEvent) -> Unit>, event: BibleWindowUiEvent) {
    latestOnEvent.value(event)
}

/**
 * Applies tap rules in a fixed order: verse selection first, then nothing when no word-based mode
 * is on, then a remark marker in remark mode, and finally a plain word toggle.
 */
private fun handleWordTap(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    selectVerseTouches: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    onEvent: (BibleWindowUiEvent) -> Unit,
    selectWordTouches: () -> Boolean,
    markupWordTouches: () -> Boolean,
    remarkWordTouches: () -> Boolean,
    offset: Offset,
) {
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx

    // Verse selection takes the tap whole, so word or remark handling never runs in that mode.
    if (selectVerseTouches()) {
        toggleBibleScrollVerseAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            onEvent = onEvent,
        )
        return
    }
    // With no verse, word, markup or remark mode on, the tap does nothing here.
    if (!selectWordTouches() && !markupWordTouches() && !remarkWordTouches()) return
    // In remark mode, a hit on a remark marker toggles that marker as a REMARK_MARKER word and
    // ends the tap. A miss falls through to the ordinary word toggle.
    if (remarkWordTouches() && activateBibleScrollRemarkMarkerAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            activationType = BibleContentWordActivationType.TAP,
            onRemarkMarker = { remarkMarker ->
                onEvent(
                    BibleWindowUiEvent.ActionModeWordToggled(
                        wordKey = remarkMarker.key,
                        wordKind = BibleContentWordKind.REMARK_MARKER,
                    ),
                )
            },
        )
    ) {
        return
    }
    // The word under the padded tap point is toggled for selection or markup.
    toggleBibleScrollWordAt(
        snapshot = snapshot(),
        contentOffsetX = contentOffsetX,
        contentOffsetY = contentOffsetY,
        horizontalPaddingPx = horizontalPaddingPx,
        verticalPaddingPx = verticalPaddingPx,
        onEvent = onEvent,
    )
}

/**
 * Returns what the marker lookup returns. Outside remark mode, a marker is tried only when remarks
 * are shown and action mode is off, and a hit reports RemarkMarkerTapped. In remark mode, a hit
 * reports an action mode toggle of the marker instead.
 */
private fun activateRemarkMarkerAt(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    contentOriginXPx: () -> Int,
    remarkWordTouches: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    onEvent: (BibleWindowUiEvent) -> Unit,
    showRemarks: () -> Boolean,
    actionModeActive: () -> Boolean,
    offset: Offset,
    activationType: BibleContentWordActivationType,
): Boolean {
    val contentOffsetX = offset.x - contentOriginXPx()
    val contentOffsetY = offset.y + controller.drawOffsetPx
    return when {
        !remarkWordTouches() -> when {
            // Hidden remarks or an active action mode outside the remark submode make marker
            // activation return false without any lookup.
            !showRemarks() || actionModeActive() -> false
            else -> activateBibleScrollRemarkMarkerAt(
                snapshot = snapshot(),
                contentOffsetX = contentOffsetX,
                contentOffsetY = contentOffsetY,
                horizontalPaddingPx = horizontalPaddingPx,
                verticalPaddingPx = verticalPaddingPx,
                activationType = activationType,
                onRemarkMarker = { remarkMarker ->
                    onEvent(BibleWindowUiEvent.RemarkMarkerTapped(remarkMarker.key))
                },
            )
        }

        else -> activateBibleScrollRemarkMarkerAt(
            snapshot = snapshot(),
            contentOffsetX = contentOffsetX,
            contentOffsetY = contentOffsetY,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            activationType = activationType,
            onRemarkMarker = { remarkMarker ->
                onEvent(
                    BibleWindowUiEvent.ActionModeWordToggled(
                        wordKey = remarkMarker.key,
                        wordKind = BibleContentWordKind.REMARK_MARKER,
                    ),
                )
            },
        )
    }
}

/**
 * Uses the current snapshot and origin with the unrounded draw offset as the scroll position.
 */
private fun relocateRemarkEditor(
    controller: BibleScrollController,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    relocateRemarkEditorAnchor(
        snapshot = snapshot(),
        offset = offset,
        scrollY = controller.drawOffsetPx,
        contentOriginXPx = contentOriginXPx(),
        onEvent = onEvent,
    )
}

// A long press starts the selection only while action mode is active.
private fun handleLongPressSelection(
    controller: BibleScrollController,
    horizontalPaddingPx: Int,
    verticalPaddingPx: Int,
    actionModeActive: () -> Boolean,
    selectingIndividualWordsForEntry: () -> Boolean,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    onEvent: (BibleWindowUiEvent) -> Unit,
    offset: Offset,
) {
    when {
        !actionModeActive() && selectingIndividualWordsForEntry() -> Unit
        // In action mode, the long press is passed on as a one-finger press at the content point,
        // and the effective entry flag decides between words and verses.
        actionModeActive() -> triggerActionModeLongPress(
            snapshot = snapshot(),
            contentOffsetX = offset.x - contentOriginXPx(),
            contentOffsetY = offset.y + controller.drawOffsetPx,
            horizontalPaddingPx = horizontalPaddingPx,
            verticalPaddingPx = verticalPaddingPx,
            fingerCount = 1,
            selectingIndividualWords = selectingIndividualWordsForEntry(),
            onEvent = onEvent,
        )
    }
}

/**
 * Sets the pressed id first and then adds one to the counter through the given holders, so an
 * effect keyed on the counter sees a new value for each press.
 */
private fun recordPressedAnnotation(
    pressedAnnotationId: MutableState<String?>,
    pressedAnnotationTaps: MutableIntState,
    annotationId: String,
) {
    pressedAnnotationId.value = annotationId
    pressedAnnotationTaps.intValue = pressedAnnotationTaps.intValue + 1
}

/**
 * Follows the same rule as the inline context menu gesture, but writes through MutableState
 * holders and uses the unrounded draw offset. The selection menu anchors at the position;
 * otherwise, the verse under it, or null, becomes the verse menu target.
 */
private fun handleLongPressContextMenu(
    controller: BibleScrollController,
    showActionModeContextMenuByLongPress: () -> Boolean,
    selectionContextMenuAnchor: MutableState<Offset?>,
    snapshot: () -> BibleScrollLinesSnapshot,
    contentOriginXPx: () -> Int,
    verseContextMenu: MutableState<BibleVerseContextMenuTarget?>,
    position: Offset,
) {
    if (showActionModeContextMenuByLongPress()) {
        selectionContextMenuAnchor.value = position
    } else {
        verseContextMenu.value = snapshot()
            .findVerseForSelectionAtContentOffset(
                contentOffsetX = position.x - contentOriginXPx(),
                contentOffsetY = position.y + controller.drawOffsetPx,
            )
            ?.let { verse -> BibleVerseContextMenuTarget(anchor = position, verse = verse) }
    }
}
