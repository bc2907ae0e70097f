/*
 * Provides two dialog layouts. TaskDialogFrame lays out a header row and content in a Column in
 * place. TaskDialogPanel builds a message confirmation and passes it to AppAlertDialog, with a
 * primary action and an optional secondary one. Both draw their optional icon with no content
 * description and stack their content vertically below the title area.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

/**
 * Task dialog content laid out in place: [icon] beside the [header], then the content below,
 * inset by the dialog content padding.
 */
@Composable
fun TaskDialogFrame(
    icon: ImageVector?,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The icon and header are centered vertically in this row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The start inset belongs to the icon, so with icon null the header starts at the
            // row's edge.
            icon?.let {
                Icon(
                    imageVector = it,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = UiDimensions.dialogHeaderEdgeInset)
                        .size(UiDimensions.smallIconSize),
                    tint = interfaceStyleColors().foreground,
                )
            }
            // weight(1f) gives the header all the width the icon leaves, so a long header cannot
            // push the icon out of the row.
            Column(modifier = Modifier.weight(1f)) {
                header()
            }
        }
        // weight(1f, fill = false) caps the content at the height left below the header without
        // stretching it to fill that height. Short content stays compact, while tall content stays
        // within the frame when its height is bounded.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .padding(dialogContentPadding()),
            content = content,
        )
    }
}

/**
 * Confirmation panel over a task dialog: [title] and [message], an optional [body] and
 * [footer], and the primary and secondary actions. [maxWidth] null keeps the standard width.
 */
@Composable
fun TaskDialogPanel(
    title: String,
    message: String,
    primaryActionText: String,
    onPrimaryAction: () -> Unit,
    onDismissRequest: () -> Unit,
    icon: ImageVector? = null,
    secondaryActionText: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    maxWidth: Dp? = null,
    body: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    // A null maxWidth passes a plain Modifier, so the dialog keeps its standard width. A value
    // sets an upper bound through widthIn, never a fixed width.
    AppAlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            PrimaryActionButton(onClick = onPrimaryAction) { Text(primaryActionText) }
        },
        modifier = if (maxWidth != null) Modifier.widthIn(max = maxWidth) else Modifier,
        dismissButton = if (secondaryActionText != null && onSecondaryAction != null) {
            { SecondaryActionButton(onClick = onSecondaryAction) { Text(secondaryActionText) } }
        } else {
            // A secondary button appears only when both its text and its callback are given.
            // Either one alone gives no dismiss button.
            null
        },
        icon = icon?.let { { Icon(imageVector = it, contentDescription = null) } },
        title = { Text(title, style = standardDialogTitleTextStyle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceMd)) {
                // spacedBy puts space only between children that are actually emitted, so an
                // absent body or footer adds no gap below the message.
                Text(message)
                body?.invoke()
                footer?.invoke()
            }
        },
    )
}
