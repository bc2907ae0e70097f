/*
 * Builds themed dropdown menus that show as popups anchored to their trigger.
 * InterfaceDropdownMenu resolves the chrome colors, elevation and shape, then hands off to
 * InterfaceAnchoredPopupMenu. That function places a Popup through a position provider and feeds
 * the side and end room it reports back into the menu content. Inside the popup,
 * ProvideDropdownMenuInterfaceColors supplies the composition locals and dropdownMenuPanel lays
 * out an optional fixed header above scrollable content that is sized to its widest item.
 * Checkable items count themselves in a checkmark slot shared by the whole menu, so the indent
 * modifier reserves checkmark room only while such an item is composed. An optional
 * opening-gesture guard delays outside-click dismissal and then swallows one dismiss request.
 */
package ua.fenvovan.mp.common.ui.style

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ua.fenvovan.mp.common.ui.graphics.ensureReadableOn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalTextStyle
import androidx.compose.foundation.background
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.layout
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.offset

/**
 * How long outside clicks do not dismiss a menu opened with protectOpeningGesture, counted from
 * the menu's first composition.
 */
private const val OpeningGestureOutsideDismissGuardMs = 600L

/**
 * After the guard lifts, the first dismiss request is still swallowed for this many more
 * milliseconds, so the guarded window is 750 ms in all.
 */
private const val OpeningGestureOutsideDismissSwallowMs = 150L


/** Interface style colors used by menus with this chrome. */
@Composable
fun InterfaceMenuChrome.styleColors(): InterfaceStyleColors {
    return interfaceStyleColors()
}

/**
 * Themed dropdown menu for Interface UI styles, shown as a popup anchored to its trigger.
 */
@Composable
fun InterfaceDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    anchorPosition: InterfaceDropdownAnchorPosition = InterfaceDropdownAnchorPosition.AUTO,
    minWidth: Dp = Dp.Unspecified,
    contentFillsMenuWidth: Boolean = false,
    maxHeight: Dp = Dp.Unspecified,
    horizontalInset: Dp = 0.dp,
    startAtAnchorEndInset: Dp = Dp.Unspecified,
    protectOpeningGesture: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = chrome.styleColors()
    val containerColor = colors.panelBackground
    val elevation = panelElevationDp()
    val shape = RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius)
    // A width counts as given only when it is not Dp.Unspecified. It is then applied twice: to the
    // popup modifier, and to the panel through dropdownMenuPanel.
    val matchMinWidth = minWidth != Dp.Unspecified
    // Arguments are positional and must follow InterfaceAnchoredPopupMenu's parameter order:
    // modifier fourth, then color, shape, elevation and the two insets.
    InterfaceAnchoredPopupMenu(
        expanded,
        onDismissRequest,
        anchorPosition,
        modifier.then(if (matchMinWidth) Modifier.widthIn(min = minWidth) else Modifier),
        containerColor,
        shape,
        elevation,
        horizontalInset,
        startAtAnchorEndInset,
        protectOpeningGesture,
    ) {
        // The locals are provided inside the popup content, so they reach only the menu's own
        // items.
        ProvideDropdownMenuInterfaceColors(colors) {
            dropdownMenuPanel(contentFillsMenuWidth, matchMinWidth, minWidth, header, maxHeight, content)
        }
    }
}

/**
 * Provides the Interface colors, a readable content color, text selection colors and
 * a shared checkmark slot to the menu content.
 */
@Composable
private fun ProvideDropdownMenuInterfaceColors(
    colors: InterfaceStyleColors,
    content: @Composable () -> Unit,
) {
    // Keyed on colors, so the selection colors and the readable foreground are recomputed only
    // when the palette changes.
    val textSelectionColors = remember(colors) { colors.toTextSelectionColors() }
    val readableForeground = remember(colors) {
        ensureReadableOn(
            colors.foreground,
            colors.panelBackground,
        )
    }
    // Unkeyed, so a single slot lives as long as this provider and is shared by every item under
    // it. That sharing lets a checkable item's count widen the indent of its sibling items.
    val checkmarkSlot = remember { InterfaceMenuCheckmarkSlot() }
    CompositionLocalProvider(
        LocalInterfaceStyleColors provides colors,
        LocalContentColor provides readableForeground,
        LocalTextSelectionColors provides textSelectionColors,
        LocalInterfaceMenuCheckmarkSlot provides checkmarkSlot,
        content = content,
    )
}

/**
 * Sets the duration of both the fade and the scale, on enter and on exit.
 */
private const val InterfaceMenuAnimationMillis = 145

@Composable
fun InterfaceDropdownMenu_QNEXdV4(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    containerColor: Color = MaterialTheme.colorScheme.background,
    shape: Shape = MaterialTheme.shapes.large,
    elevation: Dp = InterfaceElevation.xs,
    content: @Composable () -> Unit
) {
    // The scale runs from 0.92 about TransformOrigin(0f, 0f), so the menu grows from and shrinks
    // toward its top-left corner.
    AnimatedVisibility(
        visible = expanded,
        enter =
            fadeIn(animationSpec = tween(InterfaceMenuAnimationMillis)) +
                scaleIn(
                    initialScale = 0.92f,
                    animationSpec = tween(InterfaceMenuAnimationMillis),
                    transformOrigin = TransformOrigin(0f, 0f),
                ),
        exit =
            fadeOut(animationSpec = tween(InterfaceMenuAnimationMillis)) +
                scaleOut(
                    targetScale = 0.92f,
                    animationSpec = tween(InterfaceMenuAnimationMillis),
                    transformOrigin = TransformOrigin(0f, 0f),
                ),
    ) {
        // This is always true here, because AnimatedVisibility decides visibility and must keep
        // the content composed while the exit animation plays.
        InterfaceDropdownMenuContent(
            expanded = true,
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            offset = offset,
            border = null,
            tonalElevation = 0.dp,
            shadowElevation = elevation,
            shape = shape,
            containerColor = containerColor,
            content = content,
        )
    }
}

@Composable
fun InterfaceAnchoredPopupMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    anchorPosition: InterfaceDropdownAnchorPosition,
    modifier: Modifier = Modifier,
    containerColor: Color,
    shape: Shape,
    elevation: Dp,
    horizontalInset: Dp = 0.dp,
    startAtAnchorEndInset: Dp = Dp.Unspecified,
    protectOpeningGesture: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Nothing below is composed while collapsed, so the remembered state is dropped on close and
    // the opening guard starts fresh on each open.
    if (!expanded) return

    OverlayBackHandler(onBack = onDismissRequest)
    val interfaceScale = rememberCapturedInterfaceScaleLocals()
    val density = interfaceScale.density
    // Status bar height in pixels. It is passed as minY so the popup is not placed under the
    // status bar, and as the content's top edge margin.
    val statusBarTop = WindowInsets.statusBars.getTop(density)
    val horizontalInsetPx = with(density) { horizontalInset.roundToPx() }
    // -1 marks "not set". A given inset becomes pixels clamped to at least 0, so any value of 0 or
    // more means the mode is on. For example, 12.dp at density 2 gives 24.
    val startAtAnchorEndInsetPx =
        if (startAtAnchorEndInset == Dp.Unspecified) {
            -1
        } else {
            with(density) { startAtAnchorEndInset.roundToPx() }.coerceAtLeast(0)
        }
    // Both rooms stay -1 until the position provider reports them through its callbacks. Writing
    // these states then recomposes the content with the new hints.
    val anchoredEndRoomPxState = remember { mutableIntStateOf(-1) }
    val anchoredSideRoomPxState = remember { mutableIntStateOf(-1) }
    // Keyed on every input the provider reads, so the provider is rebuilt when any of them
    // changes. The captured state objects themselves stay the same across rebuilds.
    val anchoredPositionProvider =
        remember(
            anchorPosition,
            density,
            statusBarTop,
            horizontalInsetPx,
            startAtAnchorEndInsetPx,
        ) {
            FixedAnchorDropdownPositionProvider(
                anchorPosition = anchorPosition,
                contentOffset = DpOffset.Zero,
                density = density,
                minY = statusBarTop,
                horizontalInsetPx = horizontalInsetPx,
                startAtAnchorEndInsetPx = startAtAnchorEndInsetPx,
                onSideRoom = { anchoredSideRoomPxState.value = it },
                onEndRoom = { anchoredEndRoomPxState.value = it },
            )
        }
    val doubleTapAnchorStartMenu = startAtAnchorEndInsetPx >= 0
    // Both flags are keyed on protectOpeningGesture, so toggling it resets them before the effect
    // below runs again.
    val dismissOnClickOutside = remember(protectOpeningGesture) { mutableStateOf(!protectOpeningGesture) }
    val swallowNextOutsideDismiss = remember(protectOpeningGesture) { mutableStateOf(protectOpeningGesture) }

    // Keep the gesture that opened the menu from dismissing it right away.
    LaunchedEffect(protectOpeningGesture) {
        if (protectOpeningGesture) {
            dismissOnClickOutside.value = false
            swallowNextOutsideDismiss.value = true
            // Trace with protection on: from 0 to 600 ms, outside clicks do not dismiss. From 600
            // to 750 ms they do, but the first dismiss request is eaten. After 750 ms dismissal
            // behaves normally.
            delay(OpeningGestureOutsideDismissGuardMs)
            dismissOnClickOutside.value = true
            delay(OpeningGestureOutsideDismissSwallowMs)
            swallowNextOutsideDismiss.value = false
        } else {
            dismissOnClickOutside.value = true
            swallowNextOutsideDismiss.value = false
        }
    }

    // Every dismiss path inside the popup goes through this lambda: the popup's own request, the
    // inner back handler and the content's callback. The outer back handler above calls
    // onDismissRequest directly, so the swallow never applies to it. Swallowing clears the flag,
    // so only one request is ever eaten.
    val dismissAnchoredPopup: () -> Unit = {
        if (swallowNextOutsideDismiss.value) {
            swallowNextOutsideDismiss.value = false
        } else {
            onDismissRequest()
        }
    }

    Popup(
        popupPositionProvider = anchoredPositionProvider,
        onDismissRequest = dismissAnchoredPopup,
        properties = anchoredMenuPopupProperties(dismissOnClickOutside.value),
    ) {
        // Inside the popup, the locals captured from the caller are provided again, so the content
        // uses the same density and scale that positioned it.
        ProvideCapturedInterfaceScaleLocals(interfaceScale) {
            OverlayBackHandler(onBack = dismissAnchoredPopup)
            InterfaceDropdownMenuContent(
                expanded = expanded,
                onDismissRequest = dismissAnchoredPopup,
                modifier = modifier,
                offset = DpOffset.Zero,
                border = null,
                tonalElevation = 0.dp,
                shadowElevation = elevation,
                shape = shape,
                containerColor = containerColor,
                constrainWidthToAnchor = true,
                anchorEndPrefixWidthPx = startAtAnchorEndInsetPx,
                doubleTapAnchorStartMenu = doubleTapAnchorStartMenu,
                topEdgeMarginPx = statusBarTop,
                leadingSpaceHintPx = anchoredSideRoomPxState.value,
                trailingSpaceHintPx = anchoredEndRoomPxState.value,
                content = content,
            )
        }
    }
}

@Composable
fun InterfaceMessageSurfaceContent_QNEXdV4(
    title: String,
    modifier: Modifier = Modifier,
    titleStyle: TextStyle? = null,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    shape: Shape = MaterialTheme.shapes.extraLarge,
    elevation: Dp = InterfaceElevation.xs,
    content: (@Composable () -> Unit)? = null,
) {
    // Elevation comes only from the shadow, because tonal elevation is zeroed.
    Surface(
        modifier = modifier,
        color = containerColor,
        contentColor = contentColor,
        shape = shape,
        tonalElevation = 0.dp,
        shadowElevation = elevation,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(InterfacePadding.spacious),
        ) {
            InterfaceText.Body(
                text = title,
                style = titleStyle,
            )
            // The spacer appears only when content is given, so a title-only surface has no
            // trailing gap.
            content?.let {
                Spacer(modifier = Modifier.height(InterfacePadding.ml))
                it()
            }
        }
    }
}

@Composable
fun InterfaceDropdownSubmenu(
    text: @Composable () -> Unit,
    submenuExpanded: Boolean,
    onExpandRequest: () -> Unit,
    onDismissSubmenu: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    trailingIcon: @Composable () -> Unit,
    submenuContent: @Composable ColumnScope.() -> Unit,
) {
    // The Box wraps both the row and its submenu so that the submenu popup anchors to this row.
    // Clicking the row only calls onExpandRequest, and the caller owns submenuExpanded.
    Box(
        modifier = modifier
    ) {
        InterfaceDropdownMenuItem(text, onExpandRequest, enabled = enabled, chrome = chrome, trailingIcon = trailingIcon)

        // Anchored at END, so the submenu opens beside its parent row rather than below it.
        InterfaceDropdownMenu(expanded = submenuExpanded, onDismissRequest = onDismissSubmenu, chrome = chrome, anchorPosition = InterfaceDropdownAnchorPosition.END, content = submenuContent)
    }
}

@Composable
fun InterfaceDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    chrome: InterfaceMenuChrome = InterfaceMenuChrome.INTERFACE_PANEL,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    contentPadding: PaddingValues = UiDimensions.comboBoxItemContentPadding,
    handleClick: Boolean = true,
    onLongClick: (() -> Unit)? = null,
) {
    val colors = chrome.styleColors()
    val textStyle = rememberInterfaceSearchTextStyle()
    // Row height is derived from the search text style and the padding, so items match the compact
    // search field height.
    val itemHeight = rememberCompactSearchFieldHeight(textStyle, contentPadding)
    // Disabled rows use the ancillary text color with reduced alpha. Enabled rows use the
    // foreground, adjusted to stay readable on the panel background.
    val contentColor = when {
        !enabled -> colors.ancillaryText.withDisabledAlpha()
        else -> colors.foreground.ensureReadableOn(colors.panelBackground)
    }
    CompositionLocalProvider(
        LocalTextStyle provides textStyle,
        LocalContentColor provides contentColor,
        // Lets the item be as compact as its computed height instead of the minimum touch target.
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
    ) {
        InterfaceDropdownMenuItemContent(
            modifier = modifier,
            itemHeight = itemHeight,
            text = text,
            onClick = onClick,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            enabled = enabled,
            contentPadding = contentPadding,
            handleClick = handleClick,
            onLongClick = onLongClick,
        )
    }
}

@Composable
fun Modifier.windowControlPopupSurface(background: Color, elevationScale: Float = 1f): Modifier {
    // Order matters: the elevation shadow is applied first, then the clip rounds the corners
    // before the background is drawn, so the fill does not spill past them.
    return interfacePopupElevation(panelElevationDp() * elevationScale)
        .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
        .background(background)
}

private fun MutableIntState.getEndRoomPx(): Int = intValue

private fun MutableIntState.setEndRoomPx(v: Int) { intValue = v }

private fun MutableIntState.getSideRoomPx(): Int = intValue

private fun MutableIntState.setSideRoomPx(v: Int) { intValue = v }

private fun MutableState<Boolean>.getDismissOnClickOutside(): Boolean = value

private fun MutableState<Boolean>.setDismissOnClickOutside(v: Boolean) { value = v }

private fun MutableState<Boolean>.getSwallowNextOutsideDismiss(): Boolean = value

private fun MutableState<Boolean>.setSwallowNextOutsideDismiss(v: Boolean) { value = v }

// Keeps the menu at least as wide as the widest width measured so far.
private fun MeasureScope.measureDropdownMenu(
    widestMenuWidthPx: IntArray,
    measurable: androidx.compose.ui.layout.Measurable,
    constraints: androidx.compose.ui.unit.Constraints,
): MeasureResult {
    // Trace: with constraints from 0 to 300 px and a widest width of 250, min becomes 250. If the
    // widest were 400, it is capped at 300 so the constraints stay valid.
    val expandedMinWidth = maxOf(constraints.minWidth, widestMenuWidthPx[0].coerceAtMost(constraints.maxWidth))
    val placeable = measurable.measure(constraints.copy(minWidth = expandedMinWidth))
    // The width is recorded after measuring, so the next pass cannot shrink below it even when the
    // items narrow.
    widestMenuWidthPx[0] = maxOf(widestMenuWidthPx[0], placeable.width)
    return layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

// Like width(IntrinsicSize.Max), but content that cannot answer intrinsic measurements (a lazy
// list, BoxWithConstraints) is measured in the width the menu gives it instead of throwing.
private fun Modifier.widthOfWidestItem(): Modifier = layout { measurable, constraints ->
    val widest = try {
        // Asks for the widest natural width at the available height, clamped to the allowed range.
        // Content that cannot answer throws IllegalStateException, and null then keeps the
        // incoming constraints.
        measurable.maxIntrinsicWidth(constraints.maxHeight).coerceIn(constraints.minWidth, constraints.maxWidth)
    } catch (e: IllegalStateException) {
        null
    }
    // Pinning min and max to the widest width makes fill-width children stretch to it. For
    // example, items of 120 and 180 px under a 300 px max give a column exactly 180 px wide.
    val placeable = measurable.measure(if (widest == null) constraints else constraints.copy(minWidth = widest, maxWidth = widest))
    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

// The panel drawn inside an interface dropdown menu: an optional header above
// the scrollable content.
@Composable
private fun dropdownMenuPanel(
    contentFillsMenuWidth: Boolean,
    matchMinWidth: Boolean,
    minWidth: Dp,
    header: (@Composable () -> Unit)?,
    maxHeight: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Three width modes: fill the whole menu width; at least minWidth but otherwise as wide as the
    // widest item; or just the widest item.
    val widthModifier = if (contentFillsMenuWidth) {
        Modifier.fillMaxWidth()
    } else if (matchMinWidth) {
        Modifier
            .widthIn(min = minWidth)
            .widthOfWidestItem()
    } else {
        Modifier.widthOfWidestItem()
    }
    // A plain array rather than Compose state, so writing it during measure does not trigger
    // recomposition. It survives recomposition for as long as the panel stays composed.
    val widestMenuWidthPx = remember { IntArray(1) }
    // Layout modifier that tracks the widest measured menu width.
    val keepWidestWidth = Modifier.layout { measurable, constraints ->
        measureDropdownMenu(widestMenuWidthPx, measurable, constraints)
    }

    // With a header, the header sits outside the scroll and stays in place. maxHeight then caps
    // only the scrolling part. Without a header, the cap applies to the whole column. An
    // unspecified maxHeight leaves the height unbounded.
    if (header != null) {
        Column(
            modifier = keepWidestWidth.then(widthModifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            Column(
                modifier = Modifier
                    .heightIn(max = maxHeight)
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = UiDimensions.spaceSm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    } else {
        Column(
            modifier = keepWidestWidth.then(widthModifier)
                .heightIn(max = maxHeight)
                .verticalScroll(rememberScrollState())
                .padding(vertical = UiDimensions.spaceSm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

// Registers a checkable item in the menu's checkmark slot while it is composed,
// and exposes it to accessibility as a checkbox
@Composable
internal fun Modifier.checkableItemEffect(checkmarkSlot: InterfaceMenuCheckmarkSlot,
                                          checked: Boolean): Modifier
{
    // Keyed on the slot, so the count drops on leaving composition or on a slot change, and rises
    // again for a new slot. Two checkable items give a count of 2.
    DisposableEffect(checkmarkSlot) {
        ++checkmarkSlot.checkableItemCount
        onDispose { --checkmarkSlot.checkableItemCount }
    }

    return semantics {
        role = Role.Checkbox
        // ToggleableState(checked) reports On or Off to accessibility, matching the checked flag.
        toggleableState = ToggleableState(checked)
    }
}

@Composable
internal fun checkableItemCheckmark(checked: Boolean)
{
    InterfaceMenuCheckmark(checked = checked)
}

private fun Modifier.checkmarkSlotIndent(slot: InterfaceMenuCheckmarkSlot,
                                          slotWidth: Dp) =
    layout { measurable, constraints ->
        val indent =
            if (slot.checkableItemCount > 0)
                // Leave room for the checkmark only while some checkable item is in the menu
                slotWidth.roundToPx()
            else
                0

        // A negative horizontal offset shrinks both width bounds by the indent, floored at 0, so
        // the indent and the content together fit the incoming constraints.
        val placeable = measurable.measure(constraints.offset(horizontal = -indent))

        // Trace: a 24.dp slot at density 2 gives an indent of 48 px. Under a 300 px max, the
        // content gets at most 252 px and the total stays within 300. placeRelative mirrors the
        // indent in right-to-left layouts.
        layout(width = placeable.width + indent, height = placeable.height) {
            placeable.placeRelative(x = indent, y = 0)
        }
    }
