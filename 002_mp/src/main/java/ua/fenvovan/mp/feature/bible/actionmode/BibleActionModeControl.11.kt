package ua.fenvovan.mp.feature.bible.actionmode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import ua.fenvovan.mp.common.ui.focus.nonFocusableClickable
import ua.fenvovan.mp.common.ui.focus.nonFocusableCombinedClickable
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.windowControlButtonWidthDp
import ua.fenvovan.mp.common.ui.style.windowControlStyleColors

/**
 * Header icon button with an optional long press and an optional report of its window position.
 */
@Composable
private fun ActionModeHeaderIconButton(
    imageVector: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    tint: Color,
    background: Color,
    onLongClick: (() -> Unit)? = null,
    longPressText: String? = null,
    onBoundsInWindowChanged: ((LayoutCoordinates) -> Unit)? = null,
) {
    // When this yields null, only a plain click handler is attached and longPressText goes unused.
    val touchLongClick = longClickActionOrNull(onLongClick)

    // Clipping comes before the background so the fill follows the rounded corners.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .background(background)
            .then(
                if (onBoundsInWindowChanged == null) {
                    // An empty Modifier leaves the chain unchanged when nobody listens for bounds.
                    Modifier
                } else {
                    // Keyed on the callback so the same lambda instance is reused across
                    // recompositions until a different callback is passed in.
                    val boundsChanged = remember(onBoundsInWindowChanged) {
                        { coordinates: LayoutCoordinates ->
                            onBoundsInWindowChanged(coordinates)
                        }
                    }
                    Modifier.onGloballyPositioned(boundsChanged)
                }
            )
            .then(
                if (touchLongClick == null) {
                    Modifier.nonFocusableClickable(
                        onClick = onClick,
                    )
                } else {
                    Modifier.nonFocusableCombinedClickable(
                        onLongClickLabel = longPressText,
                        onLongClick = touchLongClick,
                        onClick = onClick,
                    )
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = tint,
        )
    }
}

@Composable
private fun ActionModeExitButton(onExit: () -> Unit) {
    // Clipping comes before the click modifier so anything it draws stays inside the rounded
    // shape, even though no background is set here.
    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .nonFocusableClickable(onClick = onExit),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = FenvoVanIcons.close,
            contentDescription = AppStrings.current.common.actions.exit,
            modifier = Modifier.size(scaledByInterface(UiDimensions.windowHeaderIconSize)),
            tint = windowControlStyleColors().secondaryActionForeground,
        )
    }
}
