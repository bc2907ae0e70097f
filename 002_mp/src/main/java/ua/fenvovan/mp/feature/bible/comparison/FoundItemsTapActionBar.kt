/*
 * Draws a row of tap-mode toggles for found items, with a share button while items are selected
 * and a tip bubble after each mode change. The tap mode is a three-state value owned by the
 * caller: null means no mode, false means tap goes and true means tap copies. Each toggle press
 * reports the new mode through `onCopyingOnClickChanged` and bumps a local counter. That counter
 * restarts a timed effect which shows the tip. The tip text is built by `tapModeHintText` from
 * `itemLongPressSentence` and shown in a `Popup` by `FoundItemsTapModeHint`.
 */
package ua.fenvovan.mp.feature.bible.comparison

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.control.WindowControlTooltipBox
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.rememberCompactSearchFieldHeight
import ua.fenvovan.mp.common.ui.style.rememberInterfaceSearchTextStyle
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_long_press_copy
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_long_press_copy_button
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_long_press_go
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_long_press_select
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_none
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_tap_copy
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_tap_go
import ua.fenvovan.mp.shared.generated.resources.found_items_tap_hint_tap_select_and_copy
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_action
import ua.fenvovan.mp.shared.generated.resources.tip_long_touch_share_settings
import ua.fenvovan.mp.shared.generated.resources.verses_in_different_modules_share_cd

/**
 * The row of tap-mode toggles for found items (tap to go, tap to copy), with a share
 * action when items are selected and optional leading and trailing content.
 *
 * Tapping a toggle switches to that mode, or back to no mode when that mode is already
 * active, and shows a short tip about what taps and long presses now do.
 */
@Composable
fun FoundItemsTapActionBar(
    copyingOnClick: Boolean?,
    selectedCount: Int,
    onCopyingOnClickChanged: (Boolean?) -> Unit,
    onCopyLongClick: () -> Unit,
    onShareClick: () -> Unit,
    onShareLongClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues? = null,
    showShareWithSettingsDot: Boolean = true,
    minRowHeight: Dp = UiDimensions.minimumTouchTargetSize,
    itemLongPress: FoundItemsItemLongPress = FoundItemsItemLongPress.OTHER_ACTION,
    matchOutlinedSearchFieldAlignment: Boolean = false,
    leadingContent: (@Composable RowScope.() -> Unit)? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    val colors = interfaceStyleColors()
    // The share button appears only when `selectedCount` is at least 1; zero or a negative count
    // hides it.
    val isSelected = selectedCount > 0
    // With no caller padding, the row falls back to the dialog horizontal padding and the small
    // vertical space.
    val effectiveContentPadding = contentPadding
        ?: PaddingValues(dialogHorizontalPadding(), UiDimensions.spaceXs)
    // This height is used only when `matchOutlinedSearchFieldAlignment` is set, to size the toggle
    // row to a compact outlined search field.
    val searchFieldHeight = rememberCompactSearchFieldHeight(
        rememberInterfaceSearchTextStyle(),
        UiDimensions.compactOutlinedFieldContentPadding,
    )
    // This sentence serves twice: as the go toggle's tooltip and as the first line of the go-mode
    // tip.
    val tapSentence = stringResource(Res.string.found_items_tap_hint_tap_go)
    // With SELECT the copy toggle uses the tap-copy sentence; both other long-press kinds use the
    // select-and-copy sentence. The result is both the copy toggle's tooltip and the first line of
    // the copy-mode tip.
    val selectSentence = stringResource(
        when (itemLongPress) {
            FoundItemsItemLongPress.SELECT -> Res.string.found_items_tap_hint_tap_copy
            FoundItemsItemLongPress.SELECT_AND_COPY, FoundItemsItemLongPress.OTHER_ACTION -> Res.string.found_items_tap_hint_tap_select_and_copy
        },
    )
    // The transient tip under the toggles: bumped on every mode change, each bump
    // shows the tip of `copyingOnClick` (see [tapModeHintText]) for [HintDurationMs]
    // or until the next press.
    var hintEvents by remember { mutableIntStateOf(0) }
    // Visibility is kept apart from the counter, so tapping the tip can hide it early without
    // changing the counter.
    var hintVisible by remember { mutableStateOf(false) }
    // Keyed on the counter, so each press cancels a running delay and starts a new one. Two
    // presses 3 s apart keep the tip up for 5 s after the second. The starting value 0 is skipped,
    // so no tip shows on first composition.
    LaunchedEffect(hintEvents) {
        if (hintEvents > 0) {
            hintVisible = true
            delay(HintDurationMs)
            hintVisible = false
        }
    }
    // Reports the mode first, then bumps the counter. The tip reads `copyingOnClick` as the caller
    // passes it back, so it shows the new mode only once the caller has applied the change.
    val selectCopyMode: (Boolean?) -> Unit = { mode: Boolean? ->
        onCopyingOnClickChanged(mode)
        hintEvents++
    }
    val rowModifier = modifier
        .fillMaxWidth()
        .heightIn(min = minRowHeight)
        .padding(effectiveContentPadding)
    // Top alignment, together with the label clearance padding below, lines the toggles up with
    // the box of an outlined field rather than with its floating label.
    val rowVerticalAlignment = if (matchOutlinedSearchFieldAlignment) {
        Alignment.Top
    } else {
        Alignment.CenterVertically
    }
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = rowVerticalAlignment,
    ) {
        // Leading content sits left of the tap-mode buttons, with a gap after it.
        leadingContent?.let {
            // Whatever the lambda emits becomes children of this outer Row. If it emits a single
            // element, the gap to the toggles is 8 + 40 + 8 = 56 dp, because `spacedBy(8.dp)` also
            // applies around the spacer.
            it()
            Spacer(Modifier.width(LeadingContentGap))
        }
        // No minimum interactive size here, so the buttons keep their own size.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
            val toggleRowModifier = if (matchOutlinedSearchFieldAlignment) {
                Modifier
                    .padding(top = UiDimensions.outlinedFieldFloatingLabelClearance)
                    .height(searchFieldHeight)
            } else {
                Modifier
            }
            // The share action (when items are selected), then the tap-mode toggles
            // with their tip.
            Row(
                modifier = toggleRowModifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isSelected) {
                    val shareSettingsName = stringResource(Res.string.tip_long_touch_share_settings)
                    val shareTooltip = stringResource(Res.string.tip_long_touch_action, shareSettingsName)
                    SquareIconButton(
                        onClick = onShareClick,
                        imageVector = if (showShareWithSettingsDot) FenvoVanIcons.shareDot else FenvoVanIcons.share,
                        contentDescription = stringResource(Res.string.verses_in_different_modules_share_cd),
                        tint = colors.foreground,
                        onLongClick = onShareLongClick,
                        tooltip = shareTooltip,
                    )
                } else if (leadingContent != null) {
                    // An icon-sized placeholder keeps the toggles in place next to leading
                    // content. Without it they would shift whenever selection starts or ends.
                    Spacer(Modifier.size(UiDimensions.iconButtonSize.scaledByInterface()))
                }
                // The Box is the anchor of the tip popup, so the tip is placed relative to both
                // toggles.
                Box {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Pressing the active go toggle (mode false) sends null; otherwise it
                        // sends false. From null or from true, a press goes to false; pressed
                        // again, it goes back to null.
                        FoundItemsTapModeToggle(
                            selected = copyingOnClick == false,
                            icon = FenvoVanIcons.arrowOutward,
                            tooltip = tapSentence,
                            onClick = remember(copyingOnClick, selectCopyMode) { { selectCopyMode(if (copyingOnClick == false) null else false) } },
                        )
                        // A press sends true, or null when copy mode is already active. A long
                        // press calls `onCopyLongClick` in any mode and does not bring up a tip.
                        FoundItemsTapModeToggle(
                            selected = copyingOnClick == true,
                            icon = FenvoVanIcons.copyAllDot,
                            tooltip = selectSentence,
                            onClick = remember(copyingOnClick, selectCopyMode) { { selectCopyMode(if (copyingOnClick == true) null else true) } },
                            onLongClick = onCopyLongClick,
                        )
                    }
                    // The transient tip about the current tap mode, shown below the toggles.
                    if (hintVisible) {
                        // The text is rebuilt from the current mode on each recomposition, so if
                        // the mode changes while the tip is visible, the text follows it.
                        val hintText = tapModeHintText(
                            copyingOnClick = copyingOnClick,
                            itemLongPress = itemLongPress,
                            tapSentence = tapSentence,
                            selectSentence = selectSentence,
                        )
                        // Dismissing only clears visibility and leaves the counter alone, so the
                        // next press still shows a tip.
                        FoundItemsTapModeHint(
                            text = hintText,
                            onDismiss = remember { { hintVisible = false } },
                        )
                    }
                }
            }
        }
        // Trailing content gets the outer RowScope and is placed after the toggle row, still
        // spaced by 8 dp.
        trailingContent?.invoke(this)
    }
}

/** A tap-mode toggle button with its tooltip; the active toggle shows the filled icon variant. */
@Composable
private fun FoundItemsTapModeToggle(
    selected: Boolean,
    icon: ImageVector,
    tooltip: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val colors = interfaceStyleColors()
    WindowControlTooltipBox(tooltip) {
        // The `selected` semantics let accessibility services report which toggle is on, and the
        // tooltip doubles as the content description.
        SquareIconButton(
            onClick = onClick,
            imageVector = if (selected) FenvoVanIcons.activeVariant(icon) else icon,
            contentDescription = tooltip,
            modifier = Modifier.semantics { this.selected = selected },
            tint = if (selected) colors.selectionForeground else colors.foreground,
            onLongClick = onLongClick,
        )
    }
}

/**
 * The transient tip for the mode [copyingOnClick] is in — what taps and long presses
 * do, one sentence per line.
 */
@Composable
private fun tapModeHintText(
    copyingOnClick: Boolean?,
    itemLongPress: FoundItemsItemLongPress,
    tapSentence: String,
    selectSentence: String,
): String {
    // Example traces: with null the tip is one line. With false and OTHER_ACTION it is the tap
    // sentence plus the long-press copy sentence. With true and SELECT it has three lines: select
    // sentence, long-press select sentence, copy-button sentence. With true and SELECT_AND_COPY
    // the middle line is dropped, leaving two.
    val clauses = when (copyingOnClick) {
        null -> listOf(stringResource(Res.string.found_items_tap_hint_none))
        false -> listOf(tapSentence, stringResource(itemLongPressSentence(itemLongPress, inGoMode = true)))
        true -> listOfNotNull(
            selectSentence,
            // With SELECT_AND_COPY the tap sentence already covers the long press.
            if (itemLongPress == FoundItemsItemLongPress.SELECT_AND_COPY) {
                null
            } else {
                stringResource(itemLongPressSentence(itemLongPress, inGoMode = false))
            },
            stringResource(Res.string.found_items_tap_hint_long_press_copy_button),
        )
    }
    // Each clause is on its own line of the bubble.
    return clauses.joinToString(separator = "\n")
}

/**
 * The sentence describing what a long press on an item does, depending on
 * [itemLongPress] and on whether tap goes to the source ([inGoMode]).
 */
private fun itemLongPressSentence(itemLongPress: FoundItemsItemLongPress, inGoMode: Boolean): StringResource = when (itemLongPress) {
    // SELECT_AND_COPY and SELECT give the same sentence in either mode.
    FoundItemsItemLongPress.SELECT_AND_COPY -> Res.string.found_items_tap_hint_long_press_copy
    FoundItemsItemLongPress.SELECT -> Res.string.found_items_tap_hint_long_press_select
    // Only OTHER_ACTION depends on the mode: the copy sentence in go mode, otherwise the go
    // sentence.
    FoundItemsItemLongPress.OTHER_ACTION -> if (inGoMode) Res.string.found_items_tap_hint_long_press_copy else Res.string.found_items_tap_hint_long_press_go
}

/**
 * The tip bubble shown below its anchor; tapping it dismisses it.
 */
@Composable
private fun FoundItemsTapModeHint(text: String, onDismiss: () -> Unit) {
    val colors = interfaceStyleColors()
    // Position providers work in pixels, so the dp spacing is converted at the current density.
    // The provider is rebuilt when that pixel value changes.
    val spacingPx = with(LocalDensity.current) { HintSpacing.roundToPx() }
    val positionProvider = remember(spacingPx) { BelowAnchorPositionProvider(spacingPx) }
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(
            // Polite live region so screen readers announce the tip.
            modifier = Modifier.widthIn(max = HintMaxWidth).clickable(onClick = onDismiss).semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(HintCornerRadius),
            color = colors.inverseSurface,
            contentColor = colors.inverseOnSurface,
            shadowElevation = HintElevation,
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Read by the LaunchedEffect's `delay`; each toggle press gives the tip up to 5 seconds.
 */
private const val HintDurationMs = 5_000L
/**
 * Added after leading content on top of the Row's 8 dp spacing on both sides of the spacer.
 */
private val LeadingContentGap = 40.dp
private val HintSpacing = 4.dp
private val HintCornerRadius = 8.dp
private val HintElevation = 4.dp
/**
 * Text longer than 320 dp wraps onto more lines within the bubble.
 */
private val HintMaxWidth = 320.dp
