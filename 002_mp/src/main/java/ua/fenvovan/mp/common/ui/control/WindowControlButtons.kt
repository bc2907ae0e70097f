/*
 * Lays out window control buttons in three forms that share one set of width rules: an inline row
 * showing the longest prefix of buttons that fits its measured width, an overflow strip that packs
 * buttons into left-aligned rows with optional trailing actions, and a dialog for choosing and
 * reordering buttons. Pure pixel functions decide columns, packed rows, panel widths and heights.
 * The composables feed them widths measured from labels and constraints, and the height estimate
 * repeats the strip's own width steps. Each button sits in a tooltip box that claims a single
 * shared owner slot, ActiveWindowControlTooltip, to show its tip. The inline area reports its
 * inline ids and toggle bounds to the caller. The overlay dismisses itself before forwarding
 * clicks, and the dialog reports every draft change at once.
 */
package ua.fenvovan.mp.common.ui.control

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.style.UiDimensions
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import kotlin.math.floor
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogScaffold
import ua.fenvovan.mp.common.ui.dialog.TaskDialogTitleHeader
import ua.fenvovan.mp.common.ui.style.dialogListBodyPadding
import ua.fenvovan.mp.common.ui.gesture.windowControlButtonVerticalFling
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlPopupSurface
import ua.fenvovan.mp.common.ui.style.panelElevationDp
import ua.fenvovan.mp.common.ui.style.windowControlsHeightDp
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_rearrange_buttons
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.zIndex
import androidx.compose.ui.unit.IntOffset
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import ua.fenvovan.mp.common.ui.overlay.TrackInTreePopup
import ua.fenvovan.mp.common.ui.style.windowControlChromeBackground
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import ua.fenvovan.mp.common.ui.dialog.TaskDialog
import ua.fenvovan.mp.common.ui.gesture.rememberVerticalReorderListState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import ua.fenvovan.mp.common.ui.gesture.verticalReorderDragGesture
import ua.fenvovan.mp.common.ui.gesture.verticalReorderItemVisual
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.style.windowControlButtonContentColor
import ua.fenvovan.mp.common.ui.style.windowControlHighlightedButtonBackground
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.roundToInt
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import ua.fenvovan.mp.common.ui.gesture.VerticalReorderListState
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Minimum height of each configuration row; the same value sizes the row's drag handle and is the
 * drag step until the row has been measured.
 */
internal val WindowControlButtonConfigRowMinHeight = UiDimensions.dropdownMenuItemCompactMinHeight

/**
 * Holds the same value as the groupId literal that WindowControlButtonConfigurationRow passes to
 * both its reorder visual and its drag gesture.
 */
private const val WindowControlButtonReorderGroupId = "window_control_buttons"

private const val WindowControlButtonConfigHeaderKey = "window_control_buttons_config_header"

/**
 * Vertical padding placed around a button whose descriptor sets insetVertically; see
 * windowControlIconButtonContent.
 */
private val WindowControlButtonVerticalInset = 4.dp

/**
 * Applied on each side of a text button, and counted twice when text button widths are measured,
 * so measured width and drawn padding agree.
 */
private val WindowControlTextButtonHorizontalPadding = 8.dp

/**
 * Gap between buttons everywhere in the strip. At 0dp every spacing term in the width formulas
 * below drops out, so a row of four 48px buttons is exactly 192px.
 */
private val ControlButtonSpacing = 0.dp

/**
 * Upper bound on columns in the overflow panel, passed as maxColumnCount to the overflow layout.
 */
private const val OverflowPanelMaxColumnCount = 10

/**
 * Hover delay: a mouse resting over a button without pressing shows its tip after this long, and
 * every further move restarts the wait.
 */
private const val TooltipShowDelayMs = 1500L

private const val TouchTooltipLingerMs = 2000L

private const val TooltipSpacingPx = 8

/**
 * Bounds id reported for the overflow toggle; reportOverflowToggleBounds sends the same string, so
 * callers can match the toggle's bounds against this constant.
 */
const val WINDOW_CONTROL_OVERFLOW_TOGGLE_ID = "__overflow_toggle__"

/**
 * The scrim sits one level below the panel (5f), so the panel is drawn over the scrim and receives
 * taps before it.
 */
private const val WindowControlOverflowScrimZIndex = 4f

private const val WindowControlOverflowPanelZIndex = 5f

private val TooltipCornerRadius = 4.dp

private val TooltipElevation = 4.dp

private val TooltipHorizontalPadding = 8.dp

private val TooltipVerticalPadding = 4.dp

private val OverflowPanelPadding = 0.dp

// Wide enough for a full row of overflow buttons, their gaps and the panel padding.
private val ControlButtonOverflowPanelMaxWidth: Dp =
    (UiDimensions.minimumTouchTargetSize * OverflowPanelMaxColumnCount) +
            (ControlButtonSpacing * (OverflowPanelMaxColumnCount - 1)) +
            (OverflowPanelPadding * 2)

// Wraps window control content and shows a tip on hover or long press.
@Composable
internal fun WindowControlTooltipBox(
    text: String,
    modifier: Modifier = Modifier,
    longPressText: String? = null,
    content: @Composable () -> Unit
) {
    // Nothing to show: render the content without tooltip handling.
    if (text.isBlank()) {
        Box(modifier = modifier) {
            content()
        }
        return
    }
    // Show and hide jobs run in the composition's scope, so they outlive a single pointer event
    // and stop only when one cancels the other or the box leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The platform long-press timeout serves as the touch show delay and as how long a tip lingers
    // after a touch release.
    val longPressTimeoutMs = LocalViewConfiguration.current.longPressTimeoutMillis
    // When true, a touch long press opens the tip; when false, touch presses hide any tip.
    val tipOnLongTouch = LocalTipOnLongTouch.current
    // The long-press hint goes on a second line; a null or blank hint leaves only the main text.
    val fullTooltipText = if (longPressText.isNullOrBlank()) text else "$text\n$longPressText"
    // Keyed on the text, so a new text starts with the tip hidden.
    var tooltipShown by remember(fullTooltipText) { mutableStateOf(false) }
    // Identity object for this box in the shared ActiveWindowControlTooltip owner slot; it stays
    // the same for the box's whole lifetime.
    val tooltipToken = remember { Any() }
    // Calls release with this box's token when the box leaves composition, including while its tip
    // is up.
    DisposableEffect(tooltipToken) {
        onDispose {
            ActiveWindowControlTooltip.release(tooltipToken)
        }
    }
    // A change in text, timeout or touch mode restarts the loop below with fresh local jobs and a
    // fresh start time.
    Box(
        modifier = modifier.pointerInput(fullTooltipText, longPressTimeoutMs, tipOnLongTouch) {
            // Local to one run of the gesture loop. touchStartedAtMs holds the press time of the
            // current press, or -1 when no press is being tracked.
            var showJob: Job? = null
            var hideJob: Job? = null
            var touchStartedAtMs = -1L
            // Cancels both pending jobs before scheduling, so only the latest show or hide request
            // takes effect. The owner is claimed before tooltipShown is set, so the popup check
            // below passes for this box.
            fun showAfter(delayMs: Long) {
                showJob?.cancel()
                hideJob?.cancel()
                showJob = coroutineScope.launch {
                    delay(delayMs)
                    ActiveWindowControlTooltip.owner = tooltipToken
                    tooltipShown = true
                }
            }

            // Also cancels both jobs first; the token is released only after the delay, together
            // with clearing tooltipShown.
            fun hideAfter(delayMs: Long) {
                showJob?.cancel()
                hideJob?.cancel()
                hideJob = coroutineScope.launch {
                    delay(delayMs)
                    tooltipShown = false
                    ActiveWindowControlTooltip.release(tooltipToken)
                }
            }

            // Events are read in the Initial pass and never consumed here, so the wrapped content
            // still receives every press, move and release.
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { change ->
                        val isTouchPointer = change.type == PointerType.Touch
                        // shouldOpenTip marks a press that starts tracking: any non-touch press,
                        // or a touch press when long-touch tips are on. Any released pointer
                        // counts as closing.
                        val shouldOpenTip = change.pressed && (!isTouchPointer || tipOnLongTouch)
                        val shouldCloseTip = !change.pressed
                        // A touch press with long-touch tips off falls through to the last branch
                        // and hides the tip at once.
                        val shouldEnsureTipHidden = isTouchPointer && !tipOnLongTouch
                        // Only the first qualifying press records a start time; later events of
                        // the same press leave it alone. The time is taken from the event's first
                        // change, or 0 if there is none.
                        if (shouldOpenTip && touchStartedAtMs < 0L) {
                            touchStartedAtMs = event.changes.firstOrNull()?.uptimeMillis ?: 0L
                        }
                        when {
                            // A mouse or pen press hides the tip immediately, so clicking a button
                            // dismisses its tip.
                            shouldOpenTip && !isTouchPointer -> hideAfter(0)
                            // A touch press with long-touch tips shows the tip once held for the
                            // long-press timeout; a release earlier than that cancels the pending
                            // show through hideAfter.
                            shouldOpenTip -> showAfter(longPressTimeoutMs)
                            // Remaining non-touch events are hovers, releases and exits. Each
                            // clears the press time; an exit hides at once, anything else restarts
                            // the hover delay. Example: the mouse stops over a button and the tip
                            // appears 1500 ms later.
                            !isTouchPointer -> {
                                touchStartedAtMs = -1L
                                if (event.type == PointerEventType.Exit) hideAfter(0) else showAfter(TooltipShowDelayMs)
                            }
                            // Only touch releases reach this branch, since non-touch events were
                            // taken by the branch above.
                            shouldCloseTip -> {
                                // Time from the recorded start to this event's first change; with
                                // no change the result is 0.
                                val touchDuration =
                                    (event.changes.firstOrNull()?.uptimeMillis ?: touchStartedAtMs) - touchStartedAtMs
                                // A release within the timeout, such as a 200 ms tap against a 500
                                // ms timeout, shows the tip at once and hides it one timeout
                                // later. A longer hold, whose tip the delayed show already opened,
                                // or a release with no recorded start, only schedules the hide.
                                if (touchStartedAtMs >= 0 &&
                                    touchDuration in 0..longPressTimeoutMs
                                ) {
                                    ActiveWindowControlTooltip.owner = tooltipToken
                                    tooltipShown = true
                                    hideAfter(longPressTimeoutMs)
                                } else {
                                    hideAfter(longPressTimeoutMs)
                                }
                                // Clears the start so the next press records its own time.
                                touchStartedAtMs = -1L
                            }

                            shouldEnsureTipHidden -> hideAfter(0)
                        }
                    }
                }
            }
        }
    ) {
        // The popup is composed inside this box, so WindowControlTooltipPositionProvider receives
        // the box's bounds as its anchor.
        content()
        // Both conditions are needed: tooltipShown is per box, while the owner check lets only the
        // box that last claimed the shared slot draw its popup.
        if (tooltipShown && ActiveWindowControlTooltip.owner == tooltipToken) {
            // The popup takes no focus and ignores back presses and outside clicks, so it closes
            // only through the hide jobs above.
            Popup(
                popupPositionProvider = WindowControlTooltipPositionProvider(),
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                )
            ) {
                WindowControlTooltip(text = fullTooltipText)
            }
        }
    }
}

@Composable
private fun WindowControlTooltip(text: String) {
    // Tip surface in the inverse surface colors with a small shadow, so it stands out from the
    // strip beneath it.
    Surface(
        shape = RoundedCornerShape(TooltipCornerRadius),
        color = interfaceStyleColors().inverseSurface,
        contentColor = interfaceStyleColors().inverseOnSurface,
        shadowElevation = TooltipElevation,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = TooltipHorizontalPadding, vertical = TooltipVerticalPadding),
            maxLines = 1,
        )
    }
}

/**
 * Equal-width form: expands the single width into availableButtonCount copies and delegates to the
 * list version. A non-positive width, count or available width yields zero buttons.
 */
fun calculateInlineControlButtonLayout(
    availableWidthPx: Int,
    availableButtonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    expandSpacingToFillWidth: Boolean = false,
): InlineControlButtonLayout {
    if (availableWidthPx <= 0 || availableButtonCount <= 0 || buttonWidthPx <= 0f) return InlineControlButtonLayout(0, 0f, 0f)
    return calculateInlineControlButtonLayout(
        availableWidthPx = availableWidthPx,
        buttonWidthsPx = List(availableButtonCount) { buttonWidthPx },
        preferredSpacingPx = preferredSpacingPx,
        expandSpacingToFillWidth = expandSpacingToFillWidth,
    )
}

/**
 * Fits buttons greedily from the front: counts the longest prefix whose summed widths fit, then
 * spreads the leftover width as gaps. Gaps are not counted while fitting, a 0.5px slack absorbs
 * rounding, and the third result field is always 0 here.
 */
fun calculateInlineControlButtonLayout(
    availableWidthPx: Int,
    buttonWidthsPx: List<Float>,
    preferredSpacingPx: Float,
    expandSpacingToFillWidth: Boolean = false,
): InlineControlButtonLayout {
    if (availableWidthPx <= 0 || buttonWidthsPx.isEmpty() || buttonWidthsPx.any { it <= 0f }) {
        return InlineControlButtonLayout(0, 0f, 0f)
    }
    var visibleCount = 0
    var widthUsed = 0f
    // Example: 200px available and five 48px buttons: running sums 48, 96, 144 and 192 fit, 240
    // exceeds 200.5, so four are visible with 8px left over.
    for (buttonWidthPx in buttonWidthsPx) {
        val nextWidth = widthUsed + buttonWidthPx
        if (nextWidth > availableWidthPx + 0.5f) break
        widthUsed = nextWidth
        visibleCount++
    }
    if (visibleCount == 0) return InlineControlButtonLayout(0, 0f, 0f)
    // Leftover width is split into visibleCount - 1 gaps. With 8px over three gaps each is about
    // 2.67px; expanding keeps that, otherwise it is capped at preferredSpacingPx, which is 0 with
    // 0dp spacing. A single button has no gaps.
    val spacingPx = if (visibleCount <= 1) 0f else {
        val availableSpacingPx = (availableWidthPx - widthUsed) / (visibleCount - 1)
        if (expandSpacingToFillWidth) {
            availableSpacingPx.coerceAtLeast(0f)
        } else {
            availableSpacingPx.coerceIn(0f, preferredSpacingPx)
        }
    }
    return InlineControlButtonLayout(visibleCount, spacingPx, 0f)
}

/**
 * Chooses how many equal-width columns the overflow panel uses and how wide the panel is. Any
 * non-positive size or count, or negative spacing or padding, yields zero columns and zero width.
 */
fun calculateOverflowControlButtonLayout(
    availableWidthPx: Int,
    buttonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
): OverflowControlButtonLayout {
    if (
        availableWidthPx <= 0 ||
        buttonCount <= 0 ||
        buttonWidthPx <= 0f ||
        preferredSpacingPx < 0f ||
        panelPaddingPx < 0f ||
        maxColumnCount <= 0
    ) {
        return OverflowControlButtonLayout(0, 0f)
    }
    // Solves n·b + (n-1)·s ≤ W - 2p for n by adding one spacing to both sides. Example: W=300,
    // b=48, s=0, p=0 gives floor(6.25)=6. At least one column is kept even when a button is wider
    // than the panel.
    val unboundedColumnCount = floor(
        (availableWidthPx - panelPaddingPx * 2f + preferredSpacingPx) / (buttonWidthPx + preferredSpacingPx)
    ).toInt().coerceAtLeast(1)
    // Capped by maxColumnCount and by the button count, so four buttons in 300px use four columns,
    // not six.
    val columnCount = unboundedColumnCount
        .coerceAtMost(maxColumnCount)
        .coerceAtMost(buttonCount)
    val buttonsWidthPx = columnCount * buttonWidthPx + (columnCount - 1).coerceAtLeast(0) * preferredSpacingPx
    // The panel hugs its columns, so four 48px columns make 192px, but never exceeds the available
    // width: with W=30 and one forced column the panel is 30px.
    val panelWidthPx = (buttonsWidthPx + panelPaddingPx * 2f).coerceAtMost(availableWidthPx.toFloat())
    return OverflowControlButtonLayout(columnCount, panelWidthPx)
}

/**
 * Column count for a width alone, ignoring how many buttons there are; same formula and clamps as
 * calculateOverflowControlButtonLayout. Returns 0 only for non-positive inputs, otherwise between
 * 1 and maxColumnCount.
 */
fun maxOverflowButtonColumnsForWidth(
    availableWidthPx: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
): Int {
    if (availableWidthPx <= 0 || buttonWidthPx <= 0f || maxColumnCount <= 0) return 0
    val contentWidthPx = availableWidthPx - panelPaddingPx * 2f + preferredSpacingPx
    val columnWidthPx = buttonWidthPx + preferredSpacingPx
    return floor(contentWidthPx / columnWidthPx).toInt()
        .coerceAtLeast(1)
        .coerceAtMost(maxColumnCount)
}

/**
 * Inverse of the column formula: width of a panel with columnCount columns, truncated to whole
 * pixels and at least 1. Example: 3 columns of 48px, 4px gaps and 8px padding give 144 + 8 + 16 =
 * 168.
 */
fun overflowPanelWidthForColumnCount(
    columnCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
): Int {
    if (columnCount <= 0 || buttonWidthPx <= 0f) return 0
    return (columnCount * buttonWidthPx +
        (columnCount - 1).coerceAtLeast(0) * preferredSpacingPx +
        panelPaddingPx * 2f).toInt().coerceAtLeast(1)
}

/**
 * Width for the Bible window menu column.
 * At least large enough to hold [textualMinWidthPx] and the packed icon strip
 * ([overflowIconStripPackedPanelWidthPx]), capped by the text column and viewport widths.
 */
fun calculateBibleWindowMenuColumnWidthPx(
    textColumnWidthPx: Int,
    viewportWidthPx: Int,
    textualMinWidthPx: Int,
    buttonWidthsPx: List<Float>,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    trailingActionCount: Int = 0,
): Int {
    // Non-positive column or viewport widths give 1; the result is always at least 1.
    if (textColumnWidthPx <= 0 || viewportWidthPx <= 0) return 1
    // The icon strip is packed against the narrower of the text column and the viewport.
    val availableColumnPx = textColumnWidthPx.coerceAtMost(viewportWidthPx)
    val buttonStripMinPx = overflowIconStripPackedPanelWidthPx(
        availableWidthPx = availableColumnPx,
        buttonWidthsPx = buttonWidthsPx,
        buttonWidthPx = buttonWidthPx,
        preferredSpacingPx = preferredSpacingPx,
        panelPaddingPx = panelPaddingPx,
        maxColumnCount = maxColumnCount,
        trailingActionCount = trailingActionCount,
    )
    // Example: text column 400, viewport 360, textual minimum 120, strip 192: max(120, 192) = 192,
    // within both caps, so 192.
    val minWithPadding = maxOf(textualMinWidthPx.coerceAtLeast(0), buttonStripMinPx)
    return minWithPadding
        .coerceAtMost(textColumnWidthPx)
        .coerceAtMost(viewportWidthPx)
        .coerceAtLeast(1)
}

/**
 * Follows the width steps WindowControlButtonIconStrip uses and returns whole pixels: start from
 * the column layout, widen for a text button wider than a standard slot, then widen until packed
 * rows and trailing actions fit, never beyond availableWidthPx.
 */
internal fun overflowIconStripPackedPanelWidthPx(
    availableWidthPx: Int,
    buttonWidthsPx: List<Float>,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    trailingActionCount: Int,
): Int {
    if (availableWidthPx <= 0 || buttonWidthPx <= 0f) return 0
    // Without buttons the panel is just the trailing actions: two 48px actions with no spacing or
    // padding give a 96px panel, capped by the available width.
    val overflowLayout = if (buttonWidthsPx.isEmpty()) {
        val trailingWidthPx = overflowTrailingActionsWidthPx(
            trailingActionCount = trailingActionCount,
            buttonWidthPx = buttonWidthPx,
            spacingPx = preferredSpacingPx,
        )
        OverflowControlButtonLayout(
            columnCount = trailingActionCount.coerceAtLeast(1),
            panelWidthPx = (trailingWidthPx + panelPaddingPx * 2f).coerceAtMost(availableWidthPx.toFloat()),
        )
    } else {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttonWidthsPx.size,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = preferredSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = maxColumnCount,
        )
    }
    val widestButtonPx = buttonWidthsPx.maxOrNull() ?: 0f
    // A text button wider than a standard slot forces the panel to at least that button plus
    // padding.
    val fixedSlotPanelWidthPx = if (widestButtonPx > buttonWidthPx) {
        widestButtonPx + panelPaddingPx * 2f
    } else {
        0f
    }
    val initialPanelWidthPx = overflowLayout.panelWidthPx
        .coerceAtLeast(fixedSlotPanelWidthPx)
        .coerceAtMost(availableWidthPx.toFloat())
    // Content width for a first packing pass; kept at 1px or more so packing never sees zero.
    val initialContentWidthPx = (initialPanelWidthPx - panelPaddingPx * 2f).coerceAtLeast(1f)
    val minPackedContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx = buttonWidthsPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = preferredSpacingPx,
        contentWidthPxForPacking = initialContentWidthPx,
    )
    // Widens the panel to the widest packed row or the last row plus trailing actions, then caps
    // it at the available width and truncates to an int.
    return (initialPanelWidthPx.coerceAtLeast(minPackedContentWidthPx + panelPaddingPx * 2f))
        .coerceAtMost(availableWidthPx.toFloat())
        .toInt()
        .coerceAtLeast(0)
}

/** Whether the trailing actions fit after the last row's buttons within [contentWidthPx]. */
fun overflowTrailingActionsFitOnLastRow(
    lastRowButtonWidthsPx: List<Float>,
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
    contentWidthPx: Float,
): Boolean {
    // No trailing actions always fit; a positive count with no content or button width never does.
    if (trailingActionCount <= 0) return true
    if (contentWidthPx <= 0f || buttonWidthPx <= 0f) return false
    val trailingWidthPx = trailingActionCount * buttonWidthPx + (trailingActionCount - 1).coerceAtLeast(0) * spacingPx
    // An empty last row only needs room for the actions themselves.
    if (lastRowButtonWidthsPx.isEmpty()) {
        return trailingWidthPx <= contentWidthPx + 0.5f
    }
    val lastRowWidthPx = lastRowButtonWidthsPx.sum() +
        (lastRowButtonWidthsPx.size - 1).coerceAtLeast(0) * spacingPx
    // One gap separates the last button from the first action, with 0.5px slack. Example: content
    // 192, last row of two 48px buttons, two 48px actions, 0 spacing: 96 + 0 + 96 = 192 ≤ 192.5,
    // so they fit.
    return lastRowWidthPx + spacingPx + trailingWidthPx <= contentWidthPx + 0.5f
}

/**
 * Pack buttons into rows left-aligned, left-to-right, like a normal flow (e.g. FlowRow).
 * First button starts at the content edge; spacing comes only from [spacingPx] between items.
 */
internal fun packOverflowIconStripButtonRows(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
): List<List<Int>> {
    // Returns button indices, not widths, so callers can map rows back to their buttons. Empty
    // input or no content width gives no rows.
    if (buttonWidthsPx.isEmpty() || contentWidthPx <= 0f) return emptyList()
    val rows = mutableListOf<List<Int>>()
    var currentRow = mutableListOf<Int>()
    var currentWidthPx = 0f
    // Example: widths 48, 48, 100 in 150px: the first two make 96, adding 100 would make 196 >
    // 150.5, so the 100px button starts row two, giving [[0,1],[2]].
    buttonWidthsPx.forEachIndexed { index, rawWidthPx ->
        val buttonWidthPx = rawWidthPx.coerceAtLeast(0f)
        val gapBeforeItemPx = if (currentRow.isEmpty()) 0f else spacingPx
        val nextWidthPx = currentWidthPx + gapBeforeItemPx + buttonWidthPx
        // The first button of a row is always taken, so a button wider than the content still gets
        // a row of its own instead of being dropped.
        if (currentRow.isNotEmpty() && nextWidthPx > contentWidthPx + 0.5f) {
            rows += currentRow
            currentRow = mutableListOf(index)
            currentWidthPx = buttonWidthPx
        } else {
            currentRow += index
            currentWidthPx = nextWidthPx
        }
    }
    // Flushes the row still open when the loop ends; once any button was seen it is never empty.
    if (currentRow.isNotEmpty()) {
        rows += currentRow
    }
    return rows
}

/** Row widths for left-aligned packing (used to check trailing actions fit on the last row). */
internal fun overflowIconStripPackedRowWidthsPx(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
): List<List<Float>> {
    // Same packing, with each index replaced by its button width.
    return packOverflowIconStripButtonRows(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = spacingPx,
    ).map { row -> row.map { index -> buttonWidthsPx[index] } }
}

/** Packed row count plus one extra row when the trailing actions don't fit on the last row. */
internal fun overflowIconStripRowCount(
    buttonWidthsPx: List<Float>,
    contentWidthPx: Float,
    spacingPx: Float,
    trailingActionCount: Int,
    buttonWidthPx: Float,
): Int {
    // With no buttons, trailing actions take a single row; with neither there are no rows.
    if (buttonWidthsPx.isEmpty()) {
        return if (trailingActionCount > 0) 1 else 0
    }
    val rows = overflowIconStripPackedRowWidthsPx(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = spacingPx,
    )
    val trailingOnLastRow = if (trailingActionCount > 0) {
        overflowTrailingActionsFitOnLastRow(
            lastRowButtonWidthsPx = rows.lastOrNull().orEmpty(),
            trailingActionCount = trailingActionCount,
            buttonWidthPx = buttonWidthPx,
            spacingPx = spacingPx,
            contentWidthPx = contentWidthPx,
        )
    } else {
        true
    }
    // Example: rows [48,48] and [100] in 150px with one 48px action: 100 + 0 + 48 = 148 fits, so 2
    // rows; a second action would need 196 and add a third row.
    return rows.size + if (trailingActionCount > 0 && !trailingOnLastRow) 1 else 0
}

/**
 * Width of the trailing action group: count times width plus the gaps between them, 0 for no
 * actions. Example: three 48px actions with 4px gaps give 152.
 */
fun overflowTrailingActionsWidthPx(
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
): Float =
    if (trailingActionCount <= 0) {
        0f
    } else {
        trailingActionCount * buttonWidthPx + (trailingActionCount - 1).coerceAtLeast(0) * spacingPx
    }

/**
 * Smallest content width that shows every packed row and keeps the trailing actions beside the
 * last row's buttons.
 */
fun overflowIconStripMinContentWidthPx(
    buttonWidthsPx: List<Float>,
    trailingActionCount: Int,
    buttonWidthPx: Float,
    spacingPx: Float,
    contentWidthPxForPacking: Float,
): Float {
    val trailingWidthPx = overflowTrailingActionsWidthPx(
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = spacingPx,
    )
    // Without buttons only the trailing actions need room.
    if (buttonWidthsPx.isEmpty()) return trailingWidthPx
    val packedRows = overflowIconStripPackedRowWidthsPx(
        buttonWidthsPx = buttonWidthsPx,
        contentWidthPx = contentWidthPxForPacking,
        spacingPx = spacingPx,
    )
    // Widest packed row, gaps included.
    val maxPackedRowWidthPx = packedRows.maxOfOrNull { rowWidths ->
        rowWidths.sum() + (rowWidths.size - 1).coerceAtLeast(0) * spacingPx
    } ?: 0f
    val lastPackedRowWidthPx = packedRows.lastOrNull().orEmpty()
    // Last row, one gap and the trailing group: the width needed to keep the actions beside the
    // last button.
    val firstTrailingRowWidthPx = if (trailingActionCount > 0) {
        lastPackedRowWidthPx.sum() +
            (lastPackedRowWidthPx.size - 1).coerceAtLeast(0) * spacingPx +
            (if (lastPackedRowWidthPx.isNotEmpty()) spacingPx else 0f) +
            trailingWidthPx
    } else {
        0f
    }
    // Example: packing 48, 48, 100 into 150px with one 48px action and no spacing gives rows of 96
    // and 100; the last row with the action needs 148, so the result is 148. It may exceed
    // contentWidthPxForPacking, which is how callers learn to widen the panel.
    return maxOf(maxPackedRowWidthPx, firstTrailingRowWidthPx, trailingWidthPx)
}

/**
 * Buttons first (left-aligned), then trailing actions on the same row when space allows;
 * otherwise on the next row under the last button. Spacers pad the last button row to the
 * measured column width; trailing actions are rendered outside those spacers.
 */
internal fun overflowIconStripFlowSlotCount(
    buttonCount: Int,
    columnCount: Int,
    trailingActionCount: Int,
    trailingActionsFitOnLastRow: Boolean = true,
): Int {
    // Without columns or trailing actions the count is just the buttons.
    if (columnCount <= 0) return buttonCount
    if (trailingActionCount <= 0) return buttonCount
    // Buttons in the last row; a full last row counts as columnCount, so 8 buttons in 4 columns
    // give 4.
    val buttonsOnLastRow = if (buttonCount == 0) 0 else ((buttonCount - 1) % columnCount) + 1
    val spacersAfterButtons = columnCount - buttonsOnLastRow
    // Example: 5 buttons, 4 columns, 2 actions: the last row holds 1, leaving 3 spacer slots ≥ 2,
    // so 5 + 3 = 8 slots. When the actions don't fit, the last row is padded out and a full extra
    // row is added: 5 + 3 + 2 + 2 = 12.
    return if (trailingActionsFitOnLastRow && spacersAfterButtons >= trailingActionCount) {
        buttonCount + spacersAfterButtons
    } else {
        buttonCount + spacersAfterButtons + (columnCount - trailingActionCount).coerceAtLeast(0) + trailingActionCount
    }
}

/**
 * Predicts the icon strip's pixel height without composing it, repeating
 * WindowControlButtonIconStrip's width steps so the estimate agrees with the drawn strip when
 * given the same widths.
 */
fun estimateWindowControlButtonIconStripHeightPx(
    availableWidthPx: Int,
    buttonCount: Int,
    buttonWidthPx: Float,
    preferredSpacingPx: Float,
    panelPaddingPx: Float,
    maxColumnCount: Int,
    buttonHeightPx: Int,
    trailingActionCount: Int = 0,
    buttonWidthsPx: List<Float>? = null,
    widestTextButtonPx: Float = 0f,
): Int {
    // Nothing to draw: no width, or neither buttons nor trailing actions.
    if (availableWidthPx <= 0 || (buttonCount <= 0 && trailingActionCount <= 0)) {
        return 0
    }
    val layout = if (buttonCount > 0) {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttonCount,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = preferredSpacingPx,
            panelPaddingPx = panelPaddingPx,
            maxColumnCount = maxColumnCount,
        )
    } else {
        // Trailing actions only: columns come from the width alone and the panel starts at the
        // full available width.
        OverflowControlButtonLayout(
            columnCount = maxOverflowButtonColumnsForWidth(
                availableWidthPx = availableWidthPx,
                buttonWidthPx = buttonWidthPx,
                preferredSpacingPx = preferredSpacingPx,
                panelPaddingPx = panelPaddingPx,
                maxColumnCount = maxColumnCount,
            ).coerceAtLeast(1),
            panelWidthPx = availableWidthPx.toFloat(),
        )
    }
    // Without explicit widths, all buttons get the standard width and the last one is widened
    // to fit the widest text button.
    val resolvedButtonWidthsPx = buttonWidthsPx
        ?: List(buttonCount) { buttonWidthPx }.let { widths ->
            if (widestTextButtonPx > buttonWidthPx && widths.isNotEmpty()) {
                widths.toMutableList().also { list ->
                    val lastIndex = list.lastIndex
                    list[lastIndex] = maxOf(list[lastIndex], widestTextButtonPx)
                }
            } else {
                widths
            }
        }
    // The widest text button plus padding is a lower bound for the panel, ignored when no width is
    // given.
    val minPanelFromWidestTextButtonPx = if (widestTextButtonPx > 0f) {
        widestTextButtonPx + (panelPaddingPx * 2f)
    } else {
        0f
    }
    // Panel starts at the column layout width, widened for the widest text button, capped by the
    // available width.
    val initialPanelWidthPx = maxOf(
        layout.panelWidthPx,
        minPanelFromWidestTextButtonPx,
    ).coerceAtMost(availableWidthPx.toFloat())
    val initialContentWidthPx = (initialPanelWidthPx - (panelPaddingPx * 2f)).coerceAtLeast(1f)
    // Widens further when the packed rows or the last row with trailing actions need more content
    // width.
    val actionRowMinContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx = resolvedButtonWidthsPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
        spacingPx = preferredSpacingPx,
        contentWidthPxForPacking = initialContentWidthPx,
    )
    val panelWidthPx = maxOf(
        initialPanelWidthPx,
        actionRowMinContentWidthPx + (panelPaddingPx * 2f),
    ).coerceAtMost(availableWidthPx.toFloat())
    val contentWidthPx = panelWidthPx - (panelPaddingPx * 2f)
    val rowCount = overflowIconStripRowCount(
        buttonWidthsPx = resolvedButtonWidthsPx,
        contentWidthPx = contentWidthPx,
        spacingPx = preferredSpacingPx,
        trailingActionCount = trailingActionCount,
        buttonWidthPx = buttonWidthPx,
    )
    if (rowCount <= 0) return 0
    // Padding, one buttonHeightPx per row and the truncated spacing between rows. Example: five
    // 48px buttons plus one action in 200px, 40px rows, no spacing: four per row, the action fits
    // beside the fifth, 2 rows give 80px.
    return (panelPaddingPx * 2f).toInt() +
        (rowCount * buttonHeightPx) +
        ((rowCount - 1).coerceAtLeast(0) * preferredSpacingPx.toInt())
}

/**
 * Width of a text button: the label measured on one unwrapped line plus extra padding, never below
 * a standard button, and capped when a maximum in standard widths is given. Example: 70px text +
 * 16px padding = 86px; with 48px standard and a cap of 1 it becomes 48, uncapped 86.
 */
fun textControlButtonWidthPx(
    label: String,
    buttonWidthPx: Float,
    textButtonExtraPaddingPx: Float,
    maxStandardButtonWidths: Int?,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
): Float {
    val measuredWidthPx = textMeasurer.measure(
        label,
        style = textStyle,
        maxLines = 1,
        softWrap = false,
    ).size.width.toFloat() + textButtonExtraPaddingPx
    val maxWidthPx = maxStandardButtonWidths?.let { it * buttonWidthPx }
    return if (maxWidthPx != null) {
        measuredWidthPx.coerceAtMost(maxWidthPx).coerceAtLeast(buttonWidthPx)
    } else {
        maxOf(buttonWidthPx, measuredWidthPx)
    }
}

// Shows as many buttons as fit in the available width, plus an optional overflow toggle and trailing actions.
@Composable
fun WindowControlButtonInlineArea(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    showMoreContentDescription: StringResource,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onConfigure: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = { },
    onInlineButtonIdsChanged: (List<String>) -> Unit,
    onVerticalFling: (() -> Unit)? = null,
    enableConfigureLongPress: Boolean = true,
    showOverflowToggle: Boolean = true,
    buttonsAlignment: Alignment = Alignment.Center,
    expandSpacingToFillWidth: Boolean = false,
    colors: InterfaceStyleColors? = null,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onMenuAnchorCenterXChanged: (Int) -> Unit = { },
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit = { _, _ -> },
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
) {
    // Given colors take precedence; otherwise the theme's style colors are used.
    val colors = colors ?: interfaceStyleColors()
    val density = LocalDensity.current
    val buttonSize = windowControlButtonWidthDp()
    // Width of the weighted button slot, written by onSizeChanged below. It is zero in the first
    // composition, so no inline buttons are shown until the slot has been measured once.
    var availableSize by remember { mutableStateOf(IntSize.Zero) }
    val buttonSizePx = with(density) { buttonSize.roundToPx() }
    val spacingPx = with(density) { ControlButtonSpacing.roundToPx() }
    val textButtonHorizontalPaddingPx = with(density) {
        (WindowControlTextButtonHorizontalPadding * 2).roundToPx()
    }
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall

    // Widths are recomputed only when the buttons, size, padding, style or measurer change, not on
    // every resize.
    val buttonSizesPx = remember(buttons, buttonSizePx, textButtonHorizontalPaddingPx, labelStyle, textMeasurer) {
        buttons.map { button ->
            val label = button.textLabel
            if (label.isNullOrEmpty()) {
                buttonSizePx.toFloat()
            } else {
                textControlButtonWidthPx(label, buttonSizePx.toFloat(), textButtonHorizontalPaddingPx.toFloat(), button.textLabelMaxStandardButtonWidths, textMeasurer, labelStyle)
            }
        }
    }
    // Redone whenever the measured slot or the widths change.
    val layout = remember(availableSize, buttonSizesPx, spacingPx, expandSpacingToFillWidth) {
        calculateInlineControlButtonLayout(
            availableWidthPx = availableSize.width,
            buttonWidthsPx = buttonSizesPx,
            preferredSpacingPx = spacingPx.toFloat(),
            expandSpacingToFillWidth = expandSpacingToFillWidth,
        )
    }
    val layoutSpacing = with(density) { layout.spacingPx.toDp() }
    // Inline buttons are always a leading prefix of buttons, in the given order.
    val inlineButtons = buttons.take(layout.buttonCount)
    val inlineButtonIds = inlineButtons.map { it.id }

    // A vertical fling on the toggle or any inline button toggles the overflow unless a custom
    // handler is given.
    val handleVerticalFling = onVerticalFling ?: { onExpandedChange(!expanded) }
    // Keyed on the id list, so the caller hears once per distinct set of inline ids, including the
    // empty list before the first measure.
    LaunchedEffect(inlineButtonIds) {
        onInlineButtonIdsChanged(inlineButtonIds)
    }
    // Reserves room for the toggle and trailing actions so they keep their place; a toggle plus
    // two actions at 48dp needs 144dp.
    val overflowMinWidth = windowControlInlineAreaMinWidth(
        controlButtonWidth = buttonSize,
        showOverflowToggle = showOverflowToggle,
        trailingActionCount = trailingActions.size,
    )
    Row(
        modifier = modifier
            .fillMaxHeight()
            .then(
                if (overflowMinWidth > 0.dp) {
                    Modifier.widthIn(min = overflowMinWidth)
                } else {
                    Modifier
                },
            ),
        horizontalArrangement = Arrangement.spacedBy(ControlButtonSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The overflow toggle sits at the start, before the inline buttons.
        if (showOverflowToggle) {
            val showMoreText = stringResource(showMoreContentDescription)
            WindowControlTooltipBox(
                text = showMoreText,
                longPressText = if (enableConfigureLongPress) {
                    longTouchTipText(Res.string.tip_long_touch_rearrange_buttons)
                } else {
                    null
                },
            ) {
                WindowControlOverlayToggleButton(
                    expanded = expanded,
                    colors = colors,
                    contentDescription = showMoreText,
                    onClick = { onExpandedChange(!expanded) },
                    onLongClick = onConfigure.takeIf { enableConfigureLongPress },
                    onAnchorCenterXChanged = onMenuAnchorCenterXChanged,
                    windowLayoutCoordinates = windowLayoutCoordinates,
                    modifier = Modifier.width(buttonSize).windowControlButtonVerticalFling(handleVerticalFling)
                        .onGloballyPositioned { reportOverflowToggleBounds(windowLayoutCoordinates, onMenuAnchorCenterXChanged, onButtonBoundsInWindowChanged, it) },
                )
            }
        }
        // Takes all width left after the toggle and trailing actions; its measured width decides
        // which buttons are inline, and buttonsAlignment places them within it.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f)
                .onSizeChanged { availableSize = it },
            contentAlignment = buttonsAlignment,
        ) {
            // Spaced by the computed gap, which stays 0 unless the layout spreads leftover width.
            Row(
                modifier = Modifier.fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(layoutSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                inlineButtons.forEach { button ->
                    WindowControlIconButton(
                        button = button,
                        modifier = Modifier.fillMaxHeight().windowControlButtonVerticalFling(handleVerticalFling),
                        colors = colors,
                        onClick = { onButtonClick(button.id) },
                        onLongClick = { onButtonLongClick(button.id) },
                        windowLayoutCoordinates = windowLayoutCoordinates,
                        onBoundsInWindowChanged = { bounds ->
                            onButtonBoundsInWindowChanged(button.id, bounds)
                        },
                    )
                }
            }
        }
        // Trailing actions follow the buttons and are always shown, at the standard button width
        // and the strip height.
        trailingActions.forEach { action ->
            WindowControlStripActionButton(
                icon = action.icon,
                label = action.label,
                colors = colors,
                buttonWidth = buttonSize,
                buttonHeight = windowControlsHeightDp(),
                onClick = action.onClick,
            )
        }
    }
}

/**
 * Draws a shadow band of elevation height outside the strip's free edge; zero or negative
 * elevation draws nothing.
 */
private fun Modifier.dockedOverflowFreeEdgeShadow(
    elevation: Dp,
    attachedEdge: WindowControlStripAttachedEdge,
): Modifier = if (elevation <= 0.dp) {
    this
} else {
    // Turning layer clipping off lets the band be drawn outside the strip's own bounds.
    graphicsLayer {
        clip = false
    }.drawWithContent {
        drawContent()
        // The shadow is drawn outside the edge that is not attached to the window border.
        val shadowHeight = elevation.toPx()
        // 20% black at the edge next to the strip.
        val shadowColor = Color.Black.copy(alpha = 0.2f)
        // Bottom-attached strips shade above themselves, top-attached ones below; in both the
        // gradient is darkest at the strip and fades outward.
        val shadowOnTop = attachedEdge == WindowControlStripAttachedEdge.Bottom
        val shadowTop = if (shadowOnTop) -shadowHeight else size.height
        val gradientColors = if (shadowOnTop) {
            listOf(Color.Transparent, shadowColor)
        } else {
            listOf(shadowColor, Color.Transparent)
        }
        drawRect(
            brush = Brush.verticalGradient(gradientColors, startY = shadowTop, endY = shadowTop + shadowHeight),
            topLeft = Offset(0f, shadowTop),
            size = Size(size.width, shadowHeight),
        )
    }
}

/**
 * One row of the overflow strip at a fixed height: buttons from the start, trailing actions pushed
 * to the end.
 */
@Composable
internal fun WindowControlOverflowStripRow(
    controlButtonWidth: Dp,
    controlRowHeight: Dp,
    colors: InterfaceStyleColors,
    buttons: List<WindowControlButtonDescriptor> = emptyList(),
    onButtonClick: (String) -> Unit = {},
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(controlRowHeight),
        horizontalArrangement = Arrangement.spacedBy(ControlButtonSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        buttons.forEach { descriptor ->
            val textLabel = descriptor.textLabel
            val hasTextLabel = !textLabel.isNullOrEmpty()

            // Fixed width for a text label capped in standard widths, e.g. 2 × 48dp = 96dp.
            val textLabelWidthDp = descriptor.textLabelMaxStandardButtonWidths
                ?.let { widthInControlButtonWidths -> controlButtonWidth * widthInControlButtonWidths }

            // Capped text buttons get that exact width, other text buttons size to their text,
            // icon buttons get one standard width.
            val buttonModifier = Modifier
                .fillMaxHeight()
                .then(
                    when {
                        hasTextLabel && textLabelWidthDp != null -> Modifier.width(textLabelWidthDp)
                        hasTextLabel -> Modifier.wrapContentWidth()
                        else -> Modifier.width(controlButtonWidth)
                    }
                )

            WindowControlIconButton(
                button = descriptor,
                modifier = buttonModifier,
                colors = colors,
                onClick = remember(onButtonClick, descriptor) { { onButtonClick(descriptor.id) } },
                onLongClick = remember(onButtonLongClick, descriptor) { { onButtonLongClick(descriptor.id) } },
            )
        }

        // The weighted spacer pushes trailing actions to the row's end edge, however few buttons
        // precede them.
        if (trailingActions.isNotEmpty()) {
            Spacer(modifier = Modifier.weight(1f))
            trailingActions.forEach { action ->
                WindowControlStripActionButton(
                    icon = action.icon,
                    label = action.label,
                    colors = colors,
                    buttonWidth = controlButtonWidth,
                    buttonHeight = controlRowHeight,
                    onClick = action.onClick,
                )
            }
        }
    }
}

/**
 * Rounds only the corners away from the attached edge; a floating strip is rounded on all four,
 * and a zero or negative radius gives a plain rectangle.
 */
internal fun windowControlOverflowStripShape(
    cornerRadius: Dp,
    attachedEdge: WindowControlStripAttachedEdge?,
): Shape {
    if (cornerRadius <= 0.dp) return RectangleShape
    return when (attachedEdge) {
        null -> RoundedCornerShape(cornerRadius)
        WindowControlStripAttachedEdge.Top -> AbsoluteRoundedCornerShape(
            topLeft = 0.dp,
            topRight = 0.dp,
            bottomRight = cornerRadius,
            bottomLeft = cornerRadius,
        )
        WindowControlStripAttachedEdge.Bottom -> AbsoluteRoundedCornerShape(
            topLeft = cornerRadius,
            topRight = cornerRadius,
            bottomRight = 0.dp,
            bottomLeft = 0.dp,
        )
    }
}

/**
 * Overlay strip of window control buttons packed into rows. Width is content-based; the panel shape is built
 * from [UiDimensions.windowHeaderIconButtonCornerRadius] and [attachedEdge].
 */
@Composable
fun WindowControlButtonIconStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    availableWidthPx: Int,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    applySurfaceChrome: Boolean = true,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    // Draws nothing without content or without width.
    if ((buttons.isEmpty() && trailingActions.isEmpty()) || availableWidthPx <= 0) return
    val free = UiDimensions.windowHeaderIconButtonCornerRadius
    val shape = remember(attachedEdge, free) {
        windowControlOverflowStripShape(free, attachedEdge)
    }
    val density = LocalDensity.current
    val buttonWidth = windowControlButtonWidthDp()
    val rowHeight = windowControlsHeightDp()
    val buttonWidthPx = with(density) { buttonWidth.roundToPx().toFloat() }
    val spacingPx = with(density) { ControlButtonSpacing.roundToPx().toFloat() }
    // The strip has no inner padding, so panel and content widths are the same.
    val paddingPx = 0f
    val textButtonExtraPaddingPx = with(density) { (WindowControlTextButtonHorizontalPadding * 2).roundToPx().toFloat() }
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelSmall
    // Per-button widths: standard for icon buttons, measured for text labels.
    val buttonWidthsPx = remember(buttons, buttonWidthPx, textButtonExtraPaddingPx, labelStyle, textMeasurer) {
        buttons.map { button ->
            val label = button.textLabel
            if (label.isNullOrEmpty()) {
                buttonWidthPx
            } else {
                textControlButtonWidthPx(
                    label,
                    buttonWidthPx,
                    textButtonExtraPaddingPx,
                    button.textLabelMaxStandardButtonWidths,
                    textMeasurer,
                    labelStyle,
                )
            }
        }
    }
    // Widest button; the panel is never narrower than it within the available width, so a long
    // text button still fits on a row of its own.
    val wideTextButtonWidthPx = buttonWidthsPx.maxOrNull() ?: 0f
    val trailingActionCount = trailingActions.size
    // Without buttons, the panel is exactly as wide as the trailing actions.
    val layout = if (buttons.isEmpty()) {
        val stripWidthPx = overflowTrailingActionsWidthPx(trailingActionCount, buttonWidthPx, spacingPx)
        OverflowControlButtonLayout(
            trailingActionCount.coerceAtLeast(1),
            (stripWidthPx + paddingPx * 2f).coerceAtMost(availableWidthPx.toFloat()),
        )
    } else {
        calculateOverflowControlButtonLayout(
            availableWidthPx = availableWidthPx,
            buttonCount = buttons.size,
            buttonWidthPx = buttonWidthPx,
            preferredSpacingPx = spacingPx,
            panelPaddingPx = paddingPx,
            maxColumnCount = OverflowPanelMaxColumnCount,
        )
    }
    // Starts from the column layout, widened to the widest button and capped by the available
    // width.
    val responsivePanelWidthPx = maxOf(
        layout.panelWidthPx,
        if (wideTextButtonWidthPx > 0f) wideTextButtonWidthPx + paddingPx * 2f else 0f,
    ).coerceAtMost(availableWidthPx.toFloat())
    val contentWidthPx = (responsivePanelWidthPx - paddingPx * 2f).coerceAtLeast(1f)
    val requiredContentWidthPx = overflowIconStripMinContentWidthPx(
        buttonWidthsPx,
        trailingActionCount,
        buttonWidthPx,
        spacingPx,
        contentWidthPx,
    )
    // Final width: large enough for the widest packed row and the trailing actions on the last
    // row, never wider than the available width.
    val panelWidthPx = maxOf(responsivePanelWidthPx, requiredContentWidthPx + paddingPx * 2f)
        .coerceAtMost(availableWidthPx.toFloat())
    val effectiveContentWidthPx = panelWidthPx - paddingPx * 2f
    // Rows are packed again at the final width, which may differ from the first pass.
    val rowSlotLayouts = remember(buttonWidthsPx, effectiveContentWidthPx, spacingPx) {
        packOverflowIconStripButtonRows(buttonWidthsPx, effectiveContentWidthPx, spacingPx)
    }
    val lastPackedRowWidths = rowSlotLayouts.lastOrNull()?.map { index -> buttonWidthsPx[index] } ?: emptyList()
    // Trailing actions share the last button row when they fit there; otherwise they get a row of
    // their own.
    val trailingOnLastButtonRow = trailingActionCount <= 0 ||
        overflowTrailingActionsFitOnLastRow(
            lastPackedRowWidths,
            trailingActionCount,
            buttonWidthPx,
            spacingPx,
            effectiveContentWidthPx,
        )
    // Row count matches the rows built below and is at least 1, so the strip's height is never
    // zero.
    val totalRowCount = when {
        rowSlotLayouts.isEmpty() && trailingActionCount > 0 -> 1
        else -> rowSlotLayouts.size + if (!trailingOnLastButtonRow && trailingActionCount > 0) 1 else 0
    }.coerceAtLeast(1)
    // Each row lists its buttons; exactly one row carries the trailing actions when there are any.
    val panelRows = buildList {
        when {
            rowSlotLayouts.isEmpty() && trailingActionCount > 0 ->
                add(OverflowStripRowContent(buttons = emptyList(), trailingActions = trailingActions))
            else -> {
                rowSlotLayouts.forEachIndexed { rowIndex, rowIndices ->
                    val isLastPackedRow = rowIndex == rowSlotLayouts.lastIndex
                    add(
                        OverflowStripRowContent(
                            buttons = rowIndices.map { buttons[it] },
                            trailingActions = if (isLastPackedRow && trailingOnLastButtonRow) {
                                trailingActions
                            } else {
                                emptyList()
                            },
                        ),
                    )
                }
                if (!trailingOnLastButtonRow && trailingActionCount > 0) {
                    add(OverflowStripRowContent(buttons = emptyList(), trailingActions = trailingActions))
                }
            }
        }
    }
    // A strip docked at the bottom edge shows its rows in reverse order.
    val orderedRows = if (attachedEdge == WindowControlStripAttachedEdge.Bottom) {
        panelRows.asReversed()
    } else {
        panelRows
    }
    // Fixed size: the panel width and one rowHeight per row.
    Column(
        modifier = modifier
            .width(with(density) { panelWidthPx.toDp() }.coerceAtLeast(1.dp))
            .height(rowHeight * totalRowCount)
            .then(
                if (!applySurfaceChrome) {
                    Modifier
                } else {
                    val elevation = panelElevationDp() * elevationScale
                    if (attachedEdge == null) {
                        Modifier.windowControlPopupSurface(
                            resolvedColors.windowControlChromeBackground,
                            elevationScale,
                        )
                    } else {
                        // The shadow modifier comes before the clip, so its band is drawn outside
                        // the clipped background.
                        Modifier
                            .dockedOverflowFreeEdgeShadow(elevation, attachedEdge)
                            .clip(shape)
                            .background(resolvedColors.windowControlChromeBackground)
                    }
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are positional in WindowControlOverflowStripRow's parameter order; a null
        // long-click callback becomes a no-op.
        orderedRows.forEach { panelRow ->
            WindowControlOverflowStripRow(
                buttonWidth,
                rowHeight,
                resolvedColors,
                panelRow.buttons,
                onButtonClick,
                onButtonLongClick ?: {},
                panelRow.trailingActions,
            )
        }
    }
}

/**
 * Floating overflow panel anchored top-start; BoxWithConstraints supplies the available width and
 * the strip chooses its own width within it.
 */
@Composable
fun WindowControlButtonOverflowPanel(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: ((String) -> Unit)? = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f,
    attachedEdge: WindowControlStripAttachedEdge? = null,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            WindowControlButtonIconStrip(
                buttons = buttons,
                availableWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = colors,
                elevationScale = elevationScale,
                attachedEdge = attachedEdge,
            )
        }
    }
}

// Lays out the overflow panel and wires the dismiss and click callbacks.
@Composable
fun BoxScope.WindowControlButtonOverlay(
    expanded: Boolean,
    buttons: List<WindowControlButtonDescriptor>,
    alignment: Alignment,
    offset: () -> IntOffset = { IntOffset.Zero },
    onDismiss: () -> Unit,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
    elevationScale: Float = 1f
) {
    val colors = colors ?: interfaceStyleColors()
    // Nothing is composed while closed, so the back handler and scrim exist only while the panel
    // is open.
    if (!expanded) return
    // Back closes the panel.
    OverlayBackHandler(onBack = onDismiss)

    // The scrim fills the parent box below the panel, so a tap outside the panel dismisses.
    WindowControlOverflowDismissScrim(
        onDismiss = onDismiss
    )

    // Raised above the scrim; the offset lambda is read at placement, so a changing offset moves
    // the panel without recomposing it. Clicks and long clicks close the panel first, then forward
    // the button id.
    WindowControlButtonOverflowPanel(
        modifier = Modifier
            .align(alignment)
            .offset { offset() }
            .zIndex(WindowControlOverflowPanelZIndex),
        buttons = buttons,
        onButtonClick = { buttonId ->
            onDismiss()
            onButtonClick(buttonId)
        },
        onButtonLongClick = { buttonId ->
            onDismiss()
            onButtonLongClick(buttonId)
        },
        trailingActions = trailingActions,
        colors = colors,
        elevationScale = elevationScale
    )
}

/**
 * Invisible layer filling the parent box that dismisses on a tap once it has been composed for a
 * frame.
 */
@Composable
fun BoxScope.WindowControlOverflowDismissScrim(
    onDismiss: () -> Unit,
    zIndex: Float = WindowControlOverflowScrimZIndex,
) {
    TrackInTreePopup()
    // Starts false, so no pointer handler is attached in the first composition.
    var acceptDismissGestures by remember { mutableStateOf(false) }
    // Dismiss gestures are only accepted after the first frame has been drawn.
    LaunchedEffect(Unit) {
        acceptDismissGestures = false
        withFrameNanos { }
        acceptDismissGestures = true
    }
    val scrimModifier = Modifier
        .matchParentSize()
        .zIndex(zIndex)
        .then(
            if (!acceptDismissGestures) {
                Modifier
            } else {
                // Remembered per onDismiss, so the handler is rebuilt only when the callback
                // changes.
                val gesture = remember(onDismiss) {
                    PointerInputEventHandler {
                        awaitEachGesture(windowControlOverflowDismissGesture(onDismiss))
                    }
                }
                Modifier.pointerInput(Unit, gesture)
            },
        )
    // The box draws nothing; it carries only its size, z-index and gesture.
    Box(scrimModifier)
}

/**
 * Docked overflow strip: fills the width given, places the strip at the end and passes the
 * attached edge, which sets the strip's shape, shadow and row order.
 */
@Composable
fun WindowControlButtonDockedOverflowStrip(
    modifier: Modifier = Modifier,
    buttons: List<WindowControlButtonDescriptor>,
    attachedEdge: WindowControlStripAttachedEdge,
    onButtonClick: (String) -> Unit,
    onButtonLongClick: (String) -> Unit = {},
    trailingActions: List<WindowControlStripTrailingAction> = emptyList(),
    colors: InterfaceStyleColors? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val density = LocalDensity.current
            // The strip keeps the width of its icons and sits at the end edge of the box.
            WindowControlButtonIconStrip(
                buttons = buttons,
                availableWidthPx = with(density) { maxWidth.roundToPx() },
                onButtonClick = onButtonClick,
                onButtonLongClick = onButtonLongClick,
                trailingActions = trailingActions,
                colors = resolvedColors,
                attachedEdge = attachedEdge,
            )
        }
    }
}

// Dialog for choosing which window control buttons are shown and in what order.
// Every change is applied to the draft and reported through onArrangementChanged at once.
@Composable
fun WindowControlButtonConfigurationDialog(
    hostSize: IntSize,
    arrangement: WindowControlButtonArrangement,
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>? = defaultItemIds,
    buttons: List<WindowControlButtonDescriptor>,
    resources: WindowControlButtonConfigurationResources,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    onDismiss: () -> Unit,
    extraSettingsContent: (@Composable (String) -> Unit)? = {},
    onResetToDefaults: (() -> Unit)? = null,
    headerContent: (@Composable () -> Unit)? = null,
) {
    // The draft is normalized against the defaults and rebuilt whenever the caller passes a new
    // arrangement or new defaults.
    var draftArrangement by remember(arrangement, defaultItemIds, defaultSelectedItemIds) {
        mutableStateOf(
            arrangement.normalizedForWindowControlButtons(
                defaultItemIds = defaultItemIds,
                defaultSelectedItemIds = defaultSelectedItemIds ?: defaultItemIds,
            ),
        )
    }
    // Lookup by id; when buttons share an id the last one wins.
    val buttonsById = buttons.associateBy { it.id }
    val selectedItemIds = draftArrangement.selectedItemIds.toSet()

    val reorderListState = rememberVerticalReorderListState()
    val reorderListScrollState = rememberLazyListState()
    // Keeps the draft and the caller in step; every edit goes through here. Unlike the top-level
    // helper of the same name, it stores the arrangement as given, without normalizing it.
    fun updateDraftArrangement(newArrangement: WindowControlButtonArrangement) {
        draftArrangement = newArrangement
        onArrangementChanged(newArrangement)
    }

    // A null default selection falls back to all default items.
    val resolvedDefaultSelectedItemIds = defaultSelectedItemIds ?: defaultItemIds
    TaskDialogScaffold(
        hostSize = hostSize,
        onDismiss = onDismiss,
        header = {
            TaskDialogTitleHeader(
                title = stringResource(resources.title),
                onDismiss = onDismiss,
                closeContentDescription = stringResource(resources.closeContentDescription),
            ) {
                // With a reset callback the caller owns the reset; otherwise the draft goes back
                // to the defaults.
                SquareIconButton(
                    onClick = {
                        if (onResetToDefaults != null) {
                            onResetToDefaults()
                        } else {
                            updateDraftArrangement(
                                WindowControlButtonArrangement(defaultItemIds, resolvedDefaultSelectedItemIds),
                            )
                        }
                    },
                    imageVector = FenvoVanIcons.restore,
                    contentDescription = stringResource(resources.resetLabel),
                )
            }
        },
        contentPadding = dialogListBodyPadding(),
    ) {
        // Optional content placed in the dialog body above the list.
        headerContent?.invoke()
        val itemIds = draftArrangement.itemIds
        // The list's own scrolling is turned off while a row is dragged, so the drag is not also
        // taken as a scroll.
        LazyColumn(
            state = reorderListScrollState,
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            userScrollEnabled = !reorderListState.isReorderDragging(),
        ) {
            // Item ids are the lazy keys, so a moved row keeps its state, and each id may appear
            // only once.
            itemsIndexed(itemIds, key = { _, itemId -> itemId }) { index, itemId ->
                // Ids without a known button render nothing.
                val button = buttonsById[itemId] ?: return@itemsIndexed
                // Index and item count refer to the full id list, ids without a known button
                // included.
                WindowControlButtonConfigurationRow(
                    button = button,
                    selected = itemId in selectedItemIds,
                    dragContentDescription = resources.dragContentDescription,
                    reorder = WindowControlButtonRowReorder(
                        listState = reorderListState,
                        scrollState = reorderListScrollState,
                        key = itemId,
                        index = index,
                        itemCount = itemIds.size,
                    ),
                    onSelectedChanged = { selected ->
                        updateDraftArrangement(
                            draftArrangement.withWindowControlButtonSelection(
                                itemId,
                                selected,
                                defaultItemIds,
                                resolvedDefaultSelectedItemIds,
                            ),
                        )
                    },
                    onMove = { delta ->
                        updateDraftArrangement(
                            draftArrangement.withWindowControlButtonMoved(
                                itemId,
                                delta,
                                defaultItemIds,
                                resolvedDefaultSelectedItemIds,
                            ),
                        )
                    },
                ) {
                    // Extra settings appear under the row's title; a null content lambda shows
                    // nothing.
                    extraSettingsContent?.invoke(itemId)
                }
            }
        }
    }
}

// Configuration row for one window control button: drag handle, toggle switch, icon,
// title, and optional detail content below.
@Composable
internal fun WindowControlButtonConfigurationRow(
    button: WindowControlButtonDescriptor,
    selected: Boolean,
    dragContentDescription: StringResource,
    reorder: WindowControlButtonRowReorder?,
    onSelectedChanged: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    detailContent: @Composable () -> Unit = {}
) {
    // Measured row height in pixels; 0 until the row's first measure.
    val rowHeightPx = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val dragHandleSize = WindowControlButtonConfigRowMinHeight.scaledByInterface()
    val fallbackRowHeightPx = with(density) { WindowControlButtonConfigRowMinHeight.toPx() }
    // Without reorder state the row is static: no size tracking, no drag visual and no drag
    // gesture.
    val rowModifier = reorder?.let {
        Modifier
            .fillMaxWidth()
            .onSizeChanged { size -> rowHeightPx.floatValue = size.height.toFloat() }
            .verticalReorderItemVisual(
                state = it.listState,
                key = it.key,
                index = it.index,
                groupId = "window_control_buttons"
            )
    } ?: Modifier
    // The drag gesture sits only on the handle, so the rest of the row stays free for toggling.
    val rowGesture = reorder?.let {
        Modifier.verticalReorderDragGesture(
            state = it.listState,
            key = it.key,
            index = it.index,
            itemCount = it.itemCount,
            groupId = "window_control_buttons",
            // Measured row height, or the minimum row height until the row has been measured
            stepHeightPx = { rowHeightPx.floatValue.takeIf { height -> height > 0f } ?: fallbackRowHeightPx },
            listState = it.scrollState,
            onMove = onMove
        )
    } ?: Modifier

    // The minimum height keeps short rows at the compact menu item height; clipping rounds the
    // row's corners.
    Column(
        modifier = rowModifier
            .heightIn(min = WindowControlButtonConfigRowMinHeight)
            .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            DragHandle(
                contentDescription = stringResource(dragContentDescription),
                modifier = rowGesture,
                buttonSize = dragHandleSize
            )
            // The whole area right of the handle toggles the selection and is exposed as a switch.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = WindowControlButtonConfigRowMinHeight)
                    .toggleable(value = selected, role = Role.Switch, onValueChange = onSelectedChanged),
                horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
                verticalAlignment = Alignment.CenterVertically
            ) {
                WindowControlButtonIcon(
                    button = button,
                    contentDescription = null,
                    modifier = Modifier.size(UiDimensions.smallIconSize.scaledByInterface()),
                    tint = interfaceStyleColors().foreground
                )
                Text(
                    text = stringResource(button.title),
                    modifier = Modifier.weight(1f),
                    color = interfaceStyleColors().foreground,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A null callback makes the switch display-only; the toggleable row around it
                // handles the change.
                SettingsSwitch(checked = selected, onCheckedChange = null)
            }
        }
        // Spacers the width of the handle and the icon, with the same gaps as the row above, start
        // the details under the title text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd),
            verticalAlignment = Alignment.Top
        ) {
            Spacer(Modifier.width(dragHandleSize))
            Spacer(Modifier.width(UiDimensions.smallIconSize.scaledByInterface()))
            Box(modifier = Modifier.weight(1f)) {
                detailContent()
            }
        }
    }
}

// Square placeholder occupying one button's space in an icon strip.
@Composable
private fun WindowControlIconStripEmptySlot(buttonSize: Dp) {
    Spacer(Modifier.width(buttonSize).height(buttonSize))
}

/**
 * Trailing action button whose label serves as both tooltip text and icon description.
 */
@Composable
fun WindowControlStripActionButton(
    icon: ImageVector,
    label: String,
    colors: InterfaceStyleColors,
    buttonWidth: Dp,
    buttonHeight: Dp = buttonWidth,
    onClick: () -> Unit,
) {
    WindowControlTooltipBox(text = label) {
        windowControlStripActionButtonContent(buttonWidth, buttonHeight, onClick, icon, label, colors)
    }
}

/**
 * Builds one strip button: click handling by touch mode and enabled state, optional bounds
 * reporting, text or icon sizing, all wrapped in a tooltip box.
 */
@Composable
private fun WindowControlIconButton(
    button: WindowControlButtonDescriptor,
    modifier: Modifier = Modifier,
    colors: InterfaceStyleColors? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    windowLayoutCoordinates: LayoutCoordinates? = null,
    onBoundsInWindowChanged: ((Rect) -> Unit)? = null,
) {
    val resolvedColors = colors ?: interfaceStyleColors()
    val controlButtonWidth = windowControlButtonWidthDp()
    val disabledInteractionSource = remember { MutableInteractionSource() }
    val title = stringResource(button.title)
    // The long-press hint comes from the caller or, failing that, from the button's long-press
    // title inside the tip template.
    val tipLongPressText = longPressText ?: button.longPressTitle?.let { longPressTitle ->
        stringResource(Res.string.tip_long_touch_action, stringResource(longPressTitle))
    }
    val iconTint = resolvedColors.windowControlButtonContentColor(
        highlighted = button.highlighted,
        enabled = button.enabled,
    )
    val tipOnLongTouch = LocalTipOnLongTouch.current
    // Combined clicks are used when long-touch tips are on or an enabled button has a long action;
    // every other button gets a plain click.
    val buttonModifier = when {
        tipOnLongTouch || (onLongClick != null && button.enabled) -> {
            // With long-touch tips on, the long press belongs to the tip, so the button's own long
            // action is replaced by a no-op.
            val regularLongClick: (() -> Unit)? = if (tipOnLongTouch) remember { {} } else onLongClick
            // Clicks on a disabled button are ignored here too.
            val windowClick: () -> Unit = remember(button, onClick) {
                { if (button.enabled) onClick() }
            }
            Modifier.nonFocusableCombinedClickable(
                onClickLabel = null,
                onLongClickLabel = tipLongPressText,
                onLongClick = regularLongClick,
                onClick = windowClick,
            )
        }

        else -> Modifier.windowControlButtonClickable(
            enabled = button.enabled,
            disabledInteractionSource = disabledInteractionSource,
            onClick = onClick,
        )
    }
    // Bounds are given relative to the window coordinates when provided, otherwise relative to the
    // window itself.
    val layoutModifier = if (onBoundsInWindowChanged != null) {
        Modifier.onGloballyPositioned(
            remember(windowLayoutCoordinates, onBoundsInWindowChanged) {
                { coordinates: LayoutCoordinates ->
                    onBoundsInWindowChanged(
                        windowLayoutCoordinates?.localBoundingBoxOf(coordinates) ?: coordinates.boundsInWindow()
                    )
                }
            },
        )
    } else {
        Modifier
    }
    // A non-empty text label turns the button into a text button.
    val isTextButton = button.textLabel?.isNotEmpty() == true
    val maxWidthDp = button.textLabelMaxStandardButtonWidths?.let { standardWidths ->
        controlButtonWidth * standardWidths
    }
    // Text buttons get at least one standard width and height, fixed to their cap or wrapping
    // their text, with horizontal padding outside the clipped click area; icon buttons get exactly
    // one standard width. Clipping before the click modifier keeps its indication inside the
    // rounded corners.
    val buttonSurfaceModifier = Modifier
        .then(
            if (isTextButton) {
                Modifier
                    .widthIn(min = controlButtonWidth)
                    .then(if (maxWidthDp != null) Modifier.width(maxWidthDp) else Modifier.wrapContentWidth())
                    .heightIn(min = controlButtonWidth)
                    .padding(horizontal = WindowControlTextButtonHorizontalPadding)
            } else {
                Modifier.width(controlButtonWidth)
            },
        )
        .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
        .then(buttonModifier)
        .then(layoutModifier)
    // No platform tip is attached to the button on desktop, so there is nothing to release.
    DisposableEffect(button.id) {
        windowControlIconButtonDispose()
    }
    // Tip text prefers the explicit tip title, then the text label, then the title.
    val text = button.tipTitle?.let { stringResource(it) }
        ?: button.textLabel
        ?: title
    WindowControlTooltipBox(
        text = text,
        longPressText = tipLongPressText,
    ) {
        windowControlIconButtonContent(
            button,
            modifier,
            buttonSurfaceModifier,
            isTextButton,
            title,
            iconTint,
        )
    }
}

/**
 * Draws the text label in place of the icon when there is one; the label stays on one line and is
 * ellipsized.
 */
@Composable
private fun WindowControlButtonFace(
    button: WindowControlButtonDescriptor,
    contentDescription: String,
    iconModifier: Modifier,
    tint: Color,
) {
    val textLabel = button.textLabel
    if (!textLabel.isNullOrEmpty())
        Text(
            text = textLabel,
            color = tint,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    else
        WindowControlButtonIcon(button, contentDescription, iconModifier, tint, button.highlighted)
}

@Composable
/**
 * Composes a button's vector icon. When [highlighted] is true, the icon is replaced by the variant
 * returned from FenvoVanIcons.activeVariant.
 */
private fun WindowControlButtonIcon(
    button: WindowControlButtonDescriptor,
    contentDescription: String?,
    modifier: Modifier,
    tint: Color,
    highlighted: Boolean = false,
) {
    Icon(
        imageVector =
            if (highlighted) {
                FenvoVanIcons.activeVariant(button.imageVector)
            } else {
                button.imageVector
            },
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Disabled buttons keep a clickable that does nothing, with no indication and disabled semantics,
 * so presses give no visual feedback.
 */
private fun Modifier.windowControlButtonClickable(
    enabled: Boolean,
    disabledInteractionSource: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier =
    if (enabled) {
        nonFocusableClickable(onClick = onClick)
    } else {
        nonFocusableClickable(
            interactionSource = disabledInteractionSource,
            indication = null,
            onClick = {},
        ).semantics { disabled() }
    }

/**
 * Width of the fixed slots, toggle plus trailing actions with gaps. Example: toggle and two
 * actions at 48dp give 144dp; no slots give 0dp, which the inline area treats as no minimum.
 */
fun windowControlInlineAreaMinWidth(
    controlButtonWidth: Dp,
    showOverflowToggle: Boolean = true,
    trailingActionCount: Int = 0,
): Dp {
    val slotCount = (if (showOverflowToggle) 1 else 0) + trailingActionCount.coerceAtLeast(0)
    if (slotCount <= 0) return 0.dp
    return controlButtonWidth * slotCount +
        ControlButtonSpacing * (slotCount - 1).coerceAtLeast(0)
}

/**
 * Normalizes the next arrangement against the defaults, stores it in the state and reports the
 * stored, normalized value.
 */
private fun updateDraftArrangement(
    defaultItemIds: List<String>,
    defaultSelectedItemIds: List<String>,
    onArrangementChanged: (WindowControlButtonArrangement) -> Unit,
    draftArrangementState: MutableState<WindowControlButtonArrangement>,
    nextArrangement: WindowControlButtonArrangement,
) {
    var draftArrangement by draftArrangementState
    draftArrangement =
        nextArrangement.normalizedForWindowControlButtons(
            defaultItemIds = defaultItemIds,
            defaultSelectedItemIds = defaultSelectedItemIds,
        )
    onArrangementChanged(draftArrangement)
}

/**
 * Releases the token on dispose; a null token releases nothing.
 */
private fun DisposableEffectScope.tooltipBoxDisposableEffect(tooltipToken: Any?): DisposableEffectResult =
    onDispose {
        tooltipToken?.let { ActiveWindowControlTooltip.release(it) }
    }

@Composable
private fun tooltipBoxContent(tipText: String) {
    WindowControlTooltip(tipText)
}

/**
 * Tip text with the tooltip padding in the small body style; unlike WindowControlTooltip it sets
 * no line limit.
 */
@Composable
private fun tooltipText(text: String) {
    Text(
        text = text,
        modifier =
            Modifier.padding(
                horizontal = TooltipHorizontalPadding,
                vertical = TooltipVerticalPadding,
            ),
        // Tooltip text uses the theme's small body style.
        style = MaterialTheme.typography.bodySmall,
    )
}

// Default no-op callbacks for the inline button area.
private fun inlineAreaTextIgnored(it: String) {
}

private fun inlineAreaIntIgnored(it: Int) {
}

private fun inlineAreaRectIgnored(
    buttonId: String,
    bounds: Rect,
) {
}

/**
 * Reports the toggle's center x, rounded, and its bounds, both relative to the window coordinates;
 * without window coordinates nothing is sent. Example: left 100, width 48 gives center 124.
 */
private fun reportOverflowToggleBounds(
    windowLayoutCoordinates: LayoutCoordinates?,
    onMenuAnchorCenterXChanged: (Int) -> Unit,
    onButtonBoundsInWindowChanged: (String, Rect) -> Unit,
    coordinates: LayoutCoordinates,
) {
    val anchorWindowLayoutCoordinates =
        windowLayoutCoordinates
            ?: return
    // Top-left of the toggle in the window layout's space.
    val topLeft = anchorWindowLayoutCoordinates.localPositionOf(coordinates, Offset.Zero)
    onMenuAnchorCenterXChanged((topLeft.x + coordinates.size.width / 2f).roundToInt())
    // The id string equals WINDOW_CONTROL_OVERFLOW_TOGGLE_ID.
    onButtonBoundsInWindowChanged(
        "__overflow_toggle__",
        Rect(
            left = topLeft.x,
            top = topLeft.y,
            right = topLeft.x + coordinates.size.width,
            bottom = topLeft.y + coordinates.size.height,
        ),
    )
}

// Non-lazy dialog content: the header followed by one configuration row per button, without reordering.
@Composable
private fun WindowControlButtonConfigurationDialogContent(
    header: @Composable () -> Unit,
    headerContent: (@Composable () -> Unit)?,
    draftArrangement: MutableState<WindowControlButtonArrangement>,
    buttonsById: Map<String, WindowControlButtonDescriptor>,
    selectedItemIds: Set<String>,
    resources: WindowControlButtonConfigurationResources,
    extraSettingsContent: @Composable (String) -> Unit,
) {
    // Rows get no reorder state and no-op callbacks, and selection comes from the fixed set, so
    // nothing can be toggled or moved here.
    Column {
        header()
        Column(modifier = Modifier.padding(dialogContentPadding())) {
            headerContent?.invoke()
            draftArrangement.value.itemIds.forEach { itemId ->
                // Ids without a known button are skipped.
                val buttonDescriptor = buttonsById[itemId] ?: return@forEach
                WindowControlButtonConfigurationRow(
                    buttonDescriptor,
                    itemId in selectedItemIds,
                    resources.dragContentDescription,
                    null,
                    remember { { _: Boolean -> } },
                    remember { { _: Int -> } },
                ) {
                    extraSettingsContent(itemId)
                }
            }
        }
    }
}

/**
 * Stores the measured height that the drag gesture uses as its step.
 */
private fun windowControlButtonConfigurationRowSizeChanged(
    rowHeightPx: MutableFloatState,
    size: IntSize,
) {
    rowHeightPx.floatValue = size.height.toFloat()
}

// Uses the fallback height until the row has been measured.
private fun windowControlButtonConfigurationRowHeight(
    fallbackRowHeightPx: Float,
    rowHeightPx: MutableFloatState,
): Float {
    // Example: before the first measure the state is 0, so the fallback is used; after a 56px
    // measure, 56 is returned.
    val measuredHeight = rowHeightPx.floatValue
    return if (measuredHeight > 0f) measuredHeight else fallbackRowHeightPx
}

/**
 * Fixed-size box, rounded and clickable, with the icon centered and tinted in the primary action
 * color; the label is the icon's description.
 */
@Composable
private fun windowControlStripActionButtonContent(
    buttonWidth: Dp,
    buttonHeight: Dp,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    colors: InterfaceStyleColors,
) {
    Box(
        modifier = Modifier
            .width(buttonWidth)
            .height(buttonHeight)
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = colors.primaryActionForeground,
        )
    }
}

/**
 * Bounds of a laid-out button in the window layout's space; nothing is reported without window
 * coordinates.
 */
private fun windowControlIconButtonBoundsChanged(
    windowLayoutCoordinates: LayoutCoordinates?,
    onBoundsInWindowChanged: (Rect) -> Unit,
    coordinates: LayoutCoordinates,
) {
    val windowCoordinates = windowLayoutCoordinates ?: return
    val topLeft = windowCoordinates.localPositionOf(coordinates, Offset.Zero)
    val size = coordinates.size
    onBoundsInWindowChanged(
        androidx.compose.ui.geometry.Rect(
            left = topLeft.x,
            top = topLeft.y,
            right = topLeft.x + size.width,
            bottom = topLeft.y + size.height,
        ),
    )
}

private fun DisposableEffectScope.windowControlIconButtonDispose(): DisposableEffectResult =
    onDispose { }

// Content of a window control icon button: the icon face centered in the button surface,
// optionally inset vertically inside the outer modifier.
@Composable
private fun windowControlIconButtonContent(
    button: WindowControlButtonDescriptor,
    modifier: Modifier,
    buttonSurfaceModifier: Modifier,
    isTextButton: Boolean,
    title: String,
    iconTint: Color
) {
    // Inset buttons pad the outer modifier vertically and place the surface inside it; icon
    // buttons then fill the remaining height, while text buttons keep their own height.
    if (button.insetVertically) {
        Box(
            modifier = modifier.padding(vertical = WindowControlButtonVerticalInset),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = buttonSurfaceModifier.then(if (isTextButton) Modifier else Modifier.fillMaxHeight()),
                contentAlignment = Alignment.Center
            ) {
                WindowControlButtonFace(
                    button = button,
                    contentDescription = title,
                    iconModifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                    tint = iconTint
                )
            }
        }
    } else {
        // Without inset, the outer and surface modifiers are chained on a single box.
        Box(
            modifier = modifier
                .then(buttonSurfaceModifier)
                .then(if (isTextButton) Modifier else Modifier.fillMaxHeight()),
            contentAlignment = Alignment.Center
        ) {
            WindowControlButtonFace(
                button = button,
                contentDescription = title,
                iconModifier = Modifier.size(UiDimensions.windowHeaderIconSize.scaledByInterface()),
                tint = iconTint
            )
        }
    }
}

/**
 * Marks the node as disabled for accessibility services.
 */
private fun SemanticsPropertyReceiver.windowControlButtonClickableSemantics() {
    disabled()
}

// Overflow toggle of the inline strip: highlighted while the overflow is open, and reporting its
// horizontal center in window coordinates as the menu anchor.
@Composable
private fun WindowControlOverlayToggleButton(
    expanded: Boolean,
    colors: InterfaceStyleColors,
    contentDescription: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    onAnchorCenterXChanged: (Int) -> Unit,
    windowLayoutCoordinates: LayoutCoordinates?,
    modifier: Modifier = Modifier,
) {
    // Background and icon tint switch to the highlighted look while expanded; a null onLongClick
    // leaves only the tap action.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .onGloballyPositioned { coordinates ->
                // Without window coordinates nothing is reported.
                val windowCoordinates = windowLayoutCoordinates ?: return@onGloballyPositioned
                val topLeft = windowCoordinates.localPositionOf(coordinates, Offset.Zero)
                onAnchorCenterXChanged((topLeft.x + coordinates.size.width / 2f).roundToInt())
            }
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .background(if (expanded) colors.windowControlHighlightedButtonBackground else Color.Transparent)
            .nonFocusableCombinedClickable(
                onClickLabel = contentDescription,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.moreVertical,
            contentDescription = contentDescription,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = colors.windowControlButtonContentColor(highlighted = expanded),
        )
    }
}

// One tap on the overflow scrim: the press is taken even when a child consumed it, and only a
// completed tap dismisses.
private fun windowControlOverflowDismissGesture(onDismiss: () -> Unit): suspend AwaitPointerEventScope.() -> Unit {
    // One tap object is made per call and shared by every gesture the returned block runs.
    val tap = WindowControlOverflowDismissTap(onDismiss)
    return { with(tap) { invoke() } }
}
