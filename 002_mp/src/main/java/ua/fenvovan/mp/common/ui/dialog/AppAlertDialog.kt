/*
 * Wraps the Material3 AlertDialog with app defaults for shape, colors, shadow and window
 * properties, and passes every non-null slot through SoftwareKeyboardDismissSlot, all sharing one
 * SoftwareKeyboardDismissHost. A layout modifier then lets rows in the text slot stretch across
 * the dialog's horizontal padding.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import ua.fenvovan.mp.common.ui.input.SoftwareKeyboardDismissHost
import ua.fenvovan.mp.common.ui.input.SoftwareKeyboardDismissSlot
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions

/**
 * alertDialogTextListBleed widens its content by this amount on each side, then shifts it left by
 * the same amount.
 */
private val AlertDialogColumnPadding = 24.dp

@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(UiDimensions.dialogCornerRadius),
    containerColor: Color = interfaceStyleColors().panelBackground,
    iconContentColor: Color = AlertDialogDefaults.iconContentColor,
    titleContentColor: Color = interfaceStyleColors().foreground,
    textContentColor: Color = interfaceStyleColors().foreground,
    shadowElevation: Dp = UiDimensions.dialogElevation,
    properties: DialogProperties = elevatedDialogProperties(),
) {
    // Remembered so that one host lives across recompositions and is shared by all slots of this
    // dialog.
    val keyboardDismissHost = remember { SoftwareKeyboardDismissHost() }
    // The confirm slot is the only one that is never null, so DisableDialogWindowDimming runs for
    // every dialog. Depth comes from the shadow modifier clipped to the same shape, and
    // tonalElevation is 0.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            DisableDialogWindowDimming()
            SoftwareKeyboardDismissSlot(keyboardDismissHost) { confirmButton() }
        },
        modifier = modifier.shadow(shadowElevation, shape),
        dismissButton = dismissButton?.let {
            { SoftwareKeyboardDismissSlot(keyboardDismissHost, it) }
        },
        icon = icon?.let {
            { SoftwareKeyboardDismissSlot(keyboardDismissHost, it) }
        },
        title = title?.let {
            { SoftwareKeyboardDismissSlot(keyboardDismissHost, it) }
        },
        text = text?.let {
            { SoftwareKeyboardDismissSlot(keyboardDismissHost, it) }
        },
        shape = shape,
        containerColor = containerColor,
        iconContentColor = iconContentColor,
        titleContentColor = titleContentColor,
        textContentColor = textContentColor,
        tonalElevation = 0.dp,
        properties = properties,
    )
}

/**
 * Full-bleed list row inside [AppAlertDialog] `text` slot.
 * With a bounded width, the content is measured wider by the column padding on each side
 * (minWidth/maxWidth = width + 2 * padding) and placed shifted left by the padding, so it
 * spans the dialog's horizontal margins while reporting the original width.
 */
fun Modifier.alertDialogTextListBleed(): Modifier = layout { measurable, constraints ->
    val pad = AlertDialogColumnPadding.roundToPx()
    // For example, with maxWidth 280px and a density of 2, pad is 48px and w is 376, so the child
    // must be exactly 376px wide. Unbounded constraints pass through unchanged and get no bleed.
    val c = if (constraints.hasBoundedWidth) {
        val w = constraints.maxWidth + pad * 2
        constraints.copy(minWidth = w, maxWidth = w)
    } else {
        constraints
    }
    val placeable = measurable.measure(c)
    // Reporting the original 280px keeps the parent's layout unchanged, even though the child is
    // 376px wide.
    val outW = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width
    layout(outW, placeable.height) {
        if (constraints.hasBoundedWidth) {
            // At x = -48 the 376px child covers 48px past each edge of the 280px box.
            placeable.place(-pad, 0)
        } else {
            placeable.place(0, 0)
        }
    }
}
