/*
 * Draws a header icon button for the Bible action mode: a box as wide as a window-control button
 * and as tall as its parent, with rounded corners, a fill and a centered icon. Optional callbacks
 * add position reporting and long-press handling through conditional modifiers. Otherwise it is a
 * plain click target that takes no focus.
 */
package ua.fenvovan.mp.feature.bible.actionmode

// Version of ActionModeHeaderIconButton (and its bounds helper) that lost to the one in
// BibleActionModeControl.kt: it calls longClickActionOrNull, which is declared nowhere, and made
// the calls ambiguous. Kept out of the build.

private fun actionModeHeaderIconButtonBoundsChanged(
    onBoundsInWindowChanged: (Rect) -> Unit,
    coordinates: LayoutCoordinates
) {
    // Bounds are given in window coordinates, not relative to the parent.
    onBoundsInWindowChanged(coordinates.boundsInWindow())
}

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
    // A null result selects the click-only branch below.
    val touchLongClick = longClickActionOrNull(onLongClick)

    Box(
        modifier = Modifier
            .width(windowControlButtonWidthDp())
            .fillMaxHeight()
            .clip(RoundedCornerShape(UiDimensions.windowHeaderIconButtonCornerRadius))
            .background(background)
            .then(
                if (onBoundsInWindowChanged == null) {
                    Modifier
                } else {
                    // Keying on the callback keeps one lambda across recompositions and swaps it
                    // only when the callback changes.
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
                    // longPressText has no effect in this branch.
                    Modifier.nonFocusableClickable(
                        onClick = onClick,
                    )
                } else {
                    // longPressText becomes the accessibility label of the long-press action.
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
