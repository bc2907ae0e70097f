package ua.fenvovan.mp.common.ui.style

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import ua.fenvovan.mp.common.ui.overlay.OverlayBackHandler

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
        // AnimatedVisibility keeps its content composed while the exit animation runs. Passing
        // `expanded` here would hide the content before the fade-out is seen.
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
fun InterfaceAnchoredPopupMenu_QNEXdV4(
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
    // When collapsed, nothing is composed and no back handler is registered; this menu has no exit
    // animation.
    if (!expanded) return

    OverlayBackHandler(onDismiss = onDismissRequest)
    // The same captured scale drives the pixel conversions here and is provided again inside the
    // popup, so both sides measure with one density.
    val interfaceScale = rememberCapturedInterfaceScaleLocals()
    val density = interfaceScale.density
    // The status bar height serves both as vertical margin and top edge margin, which keeps the
    // menu below the status bar.
    val statusBarTop = WindowInsets.statusBars.getTop(density)
    val horizontalInsetPx = with(density) { horizontalInset.roundToPx() }
    // -1 means no end inset was given. Real values are clamped to 0 or more, so a negative value
    // never means anything else; the check below relies on this.
    val startAtAnchorEndInsetPx =
        if (startAtAnchorEndInset == Dp.Unspecified) {
            -1
        } else {
            with(density) { startAtAnchorEndInset.roundToPx() }.coerceAtLeast(0)
        }
    // Both stay -1 until the position provider reports measured room. Its callbacks write here,
    // which recomposes the content with real hints.
    val anchoredEndRoomPxState = remember { mutableIntStateOf(-1) }
    val anchoredSideRoomPxState = remember { mutableIntStateOf(-1) }
    // Rebuilt whenever an input to the pixel math changes. The room states live outside it, so
    // they keep their last values across rebuilds.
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
                offset = DpOffset.Zero,
                density = density,
                verticalMargin = statusBarTop,
                horizontalMargin = horizontalInsetPx,
                anchorEndPrefixWidthPx = startAtAnchorEndInsetPx,
                onPositionCalculated = { anchoredSideRoomPxState.value = it },
                onEndRoomCalculated = { anchoredEndRoomPxState.value = it },
            )
        }
    val doubleTapAnchorStartMenu = startAtAnchorEndInsetPx >= 0
    // Both states start at the values the effect sets first, so the very first frame is already
    // protected before the effect runs.
    val dismissOnClickOutside = remember(protectOpeningGesture) { mutableStateOf(!protectOpeningGesture) }
    val swallowNextOutsideDismiss = remember(protectOpeningGesture) { mutableStateOf(protectOpeningGesture) }

    // Keep the gesture that opened the menu from dismissing it right away.
    LaunchedEffect(protectOpeningGesture) {
        if (protectOpeningGesture) {
            dismissOnClickOutside.value = false
            swallowNextOutsideDismiss.value = true
            // For the first 600 ms after opening, outside clicks do not dismiss, so the press that
            // opened the menu cannot close it. For 150 ms more, outside clicks dismiss again, but
            // the first such request is still swallowed, covering a late release of the same
            // gesture.
            delay(600L)
            dismissOnClickOutside.value = true
            delay(150L)
            swallowNextOutsideDismiss.value = false
        } else {
            dismissOnClickOutside.value = true
            swallowNextOutsideDismiss.value = false
        }
    }

    // Back presses, outside clicks and item dismissals all go through this, so one request of any
    // kind arriving while the flag is set is dropped and only clears the flag.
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
        CapturedInterfaceScaleProvider(interfaceScale) {
            BackHandler(onBack = dismissAnchoredPopup)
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
            // The gap is added only when there is content below the title.
            content?.let {
                Spacer(modifier = Modifier.height(InterfacePadding.ml))
                it()
            }
        }
    }
}
