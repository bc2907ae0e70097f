/*
 * Builds the pieces of a task dialog in Compose: a scaffold that puts a header over a padded body,
 * three header rows, the square icon buttons those rows use, a tab strip, a portrait dialog and
 * its shadowed panel surface. TaskDialogScaffold builds its body once. It hands that body to
 * TaskDialog when a host size is given and otherwise lays it out as a plain Column, so the same
 * header and content also work inside a dialog the caller already shows. The dialog window gets a
 * transparent scrim from elevatedDialogProperties, and FenvoVanAdaptiveDialogSurface draws the
 * shadow in its place. Header titles stay on one ellipsized line, and the buttons take their
 * default tint from selectionModeAwareContentColor. A key modifier lets list dialogs act on Enter.
 */
package ua.fenvovan.mp.common.ui.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogBackHeaderPadding
import ua.fenvovan.mp.common.ui.style.dialogContentPadding
import ua.fenvovan.mp.common.ui.style.dialogHeaderTitlePadding
import ua.fenvovan.mp.common.ui.style.dialogTabRowPadding
import ua.fenvovan.mp.common.ui.style.dialogTitleHeaderPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.selectionModeAwareContentColor
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.dialog_action_apply
import ua.fenvovan.mp.shared.generated.resources.dialog_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.dialog_close
import ua.fenvovan.mp.shared.generated.resources.help_dialog_title
import ua.fenvovan.mp.shared.generated.resources.dialog_ok_cd

/**
 * Header above a body inset by [contentPadding]. With a [hostSize] it opens as a [TaskDialog];
 * without one it lays out in place, inside a dialog the caller already shows.
 */
@Composable
fun TaskDialogScaffold(
    hostSize: IntSize? = null,
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    contentPadding: PaddingValues = dialogContentPadding(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One lambda serves both branches, so the header and the padded content look the same in a
    // TaskDialog and inline. It is typed as a ColumnScope lambda because weight needs ColumnScope.
    // weight(1f, fill = false) lets the content shrink to the height left after the header when
    // space is short, but never stretches it to fill a taller parent.
    val body: @Composable ColumnScope.() -> Unit = {
        header()
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .padding(contentPadding),
            content = content,
        )
    }
    // hostSize picks the path. When it is non-null, TaskDialog is sized against it and its dismiss
    // requests go to onDismiss.
    if (hostSize != null) {
        TaskDialog(
            hostSize = hostSize,
            onDismissRequest = onDismiss,
            modifier = modifier,
            content = body,
        )
    } else {
        // In the inline path the modifier goes on this outer Column, and onDismiss is not called
        // by the scaffold; any dismissal belongs to the caller's own dialog.
        Column(modifier = modifier, content = body)
    }
}

/**
 * The title style shared by all three header rows: Material titleMedium with the weight raised to
 * SemiBold and every other attribute unchanged.
 */
@Composable
fun taskDialogTitleTextStyle(): TextStyle =
    MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)

/**
 * Title…[actions][CLOSE].
 */
@Composable
fun TaskDialogTitleHeader(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    closeContentDescription: String? = stringResource(Res.string.dialog_close),
    contentPadding: PaddingValues = dialogTitleHeaderPadding(),
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The caller's contentPadding is applied inside the full-width row. Only the title is
    // weighted, so the actions and the close button keep their natural width and the title
    // ellipsizes first when the row is narrow.
    Row(
        modifier = modifier.fillMaxWidth().padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskDialogHeaderTitle(title, Modifier.weight(1f).dialogHeaderTitlePadding())
        actions()
        // The close button comes last, so it stays at the trailing edge after any actions. Its
        // default description is the dialog_close string.
        TaskDialogCloseIconButton(onClick = onDismiss, contentDescription = closeContentDescription)
    }
}

/**
 * [BACK] title…[actions].
 */
@Composable
fun TaskDialogBackHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backContentDescription: String? = stringResource(Res.string.dialog_cancel_cd),
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Unlike TaskDialogTitleHeader, this row takes no padding parameter. It always uses
    // dialogBackHeaderPadding().
    Row(
        modifier = modifier.fillMaxWidth().padding(dialogBackHeaderPadding()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button leads, with spaceMd between it and the title. Its default description is
        // the cancel string, not a separate back string.
        TaskDialogBackIconButton(
            onClick = onBack,
            modifier = Modifier.padding(end = UiDimensions.spaceMd),
            contentDescription = backContentDescription,
        )
        // hasLeadingControl = true tells dialogHeaderTitlePadding that a control sits before the
        // title; that helper decides what the flag changes.
        TaskDialogHeaderTitle(title, Modifier.weight(1f).dialogHeaderTitlePadding(hasLeadingControl = true))
        actions()
    }
}

/**
 * Title…[actions][CLOSE][CONFIRM]; close cancels the task.
 */
@Composable
fun TaskDialogConfirmCancelHeader(
    title: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    confirmEnabled: Boolean = true,
    confirmContentDescription: String? = stringResource(Res.string.dialog_ok_cd),
    cancelContentDescription: String? = stringResource(Res.string.dialog_cancel_cd),
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The same layout as TaskDialogTitleHeader, but the padding is always
    // dialogTitleHeaderPadding(), and two buttons sit at the end instead of one.
    Row(
        modifier = modifier.fillMaxWidth().padding(dialogTitleHeaderPadding()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskDialogHeaderTitle(title, Modifier.weight(1f).dialogHeaderTitlePadding())
        actions()
        // The close button calls onCancel and carries the cancel description, so closing this
        // header cancels the task rather than only dismissing it.
        TaskDialogCloseIconButton(onClick = onCancel, contentDescription = cancelContentDescription)
        // Confirm sits last, after close. confirmEnabled both blocks clicks and switches the tint
        // to the ancillary text colour.
        TaskDialogConfirmIconButton(
            onClick = onConfirm,
            enabled = confirmEnabled,
            contentDescription = confirmContentDescription,
        )
    }
}

@Composable
private fun TaskDialogHeaderTitle(title: String, modifier: Modifier) {
    // The title is limited to one line with an ellipsis, and its colour follows the
    // selection-mode-aware content colour.
    Text(
        text = title,
        modifier = modifier,
        color = selectionModeAwareContentColor(),
        style = taskDialogTitleTextStyle(),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The tooltip defaults to the content description. A caller who passes a null description also
 * gets no tooltip unless it sets tooltip explicitly.
 */
@Composable
fun TaskDialogCloseIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = stringResource(Res.string.dialog_close),
    tooltip: String? = contentDescription,
    tint: Color = selectionModeAwareContentColor(),
) {
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.close,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
        tooltip = tooltip,
    )
}

/**
 * No tooltip is passed here. The icon size is UiDimensions.dialogBackIconSize, whereas the other
 * header buttons leave the size to SquareIconButton's default.
 */
@Composable
fun TaskDialogBackIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = stringResource(Res.string.dialog_cancel_cd),
    tint: Color = selectionModeAwareContentColor(),
) {
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.arrowBack,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
        iconSize = UiDimensions.dialogBackIconSize,
    )
}

/**
 * The tooltip defaults to the apply string, which differs from the content description; the
 * description defaults to the OK string.
 */
@Composable
fun TaskDialogConfirmIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String? = stringResource(Res.string.dialog_ok_cd),
    tooltip: String? = stringResource(Res.string.dialog_action_apply),
    tint: Color = selectionModeAwareContentColor(),
) {
    // A disabled button shows the ancillary text colour, as the other header buttons do.
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.check,
        contentDescription = contentDescription,
        modifier = modifier,
        enabled = enabled,
        tint = if (enabled) tint else interfaceStyleColors().ancillaryText,
        tooltip = tooltip,
    )
}

/**
 * This button uses the help dialog's title as its description and passes no tooltip.
 */
@Composable
fun TaskDialogHelpIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = stringResource(Res.string.help_dialog_title),
    tint: Color = selectionModeAwareContentColor(),
) {
    SquareIconButton(
        onClick = onClick,
        imageVector = FenvoVanIcons.menuHelp,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Tab strip under a task dialog header; the selected tab is underlined in the accent color.
 */
@Composable
fun <T> TaskDialogTabRow(
    tabs: List<T>,
    selectedTab: T,
    onTabSelected: (T) -> Unit,
    tabLabel: @Composable (T) -> String,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    // The colours are read once and shared by every tab in this composition.
    val colors = interfaceStyleColors()
    Row(
        modifier = modifier.fillMaxWidth().padding(dialogTabRowPadding()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner row takes weight 1f, so the tabs get all width not used by trailingContent.
        // The tab row does not scroll.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // A tab counts as selected when it is equal to selectedTab (==). If selectedTab is not
            // in the list, no tab is highlighted. If several tabs are equal to it, each of them is
            // highlighted.
            tabs.forEach { tab ->
                val selected = tab == selectedTab
                // The selected tab gets selectionForeground and SemiBold, and the others get
                // ancillaryText and Normal. Each click reports its own tab, including the one
                // already selected.
                TextButton(
                    onClick = { onTabSelected(tab) },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (selected) colors.selectionForeground else colors.ancillaryText,
                    ),
                ) {
                    Text(
                        text = tabLabel(tab),
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // trailingContent runs in the outer RowScope, after the weighted tab row, so it sits at
        // the end and can use that row's alignment and weight.
        trailingContent?.invoke(this)
    }
}

/**
 * Dialog window properties without the scrim: dialogs draw their own shadow instead.
 */
fun elevatedDialogProperties(
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    usePlatformDefaultWidth: Boolean = true,
): DialogProperties = DialogProperties(
    dismissOnBackPress = dismissOnBackPress,
    dismissOnClickOutside = dismissOnClickOutside,
    usePlatformDefaultWidth = usePlatformDefaultWidth,
    scrimColor = Color.Transparent,
)

/**
 * Called inside a dialog's content. On desktop the dialog has no window dim of its own; the dim
 * is the scrim, which [elevatedDialogProperties] already leaves transparent.
 */
@Composable
fun DisableDialogWindowDimming() {
}

/**
 * Dialog for a portrait-shaped panel such as [FenvoVanAdaptiveDialogSurface].
 */
@Composable
fun FenvoVanPortraitDialog(
    onDismissRequest: () -> Unit,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The dismiss flags pass through to the dialog properties. usePlatformDefaultWidth keeps its
    // default of true.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = elevatedDialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = dismissOnClickOutside,
        ),
    ) {
        // Called before the content, as DisableDialogWindowDimming's documentation asks of dialog
        // content.
        DisableDialogWindowDimming()
        content()
    }
}

/**
 * Panel surface of a dialog: panel background, rounded corners and the dialog shadow.
 */
@Composable
fun FenvoVanAdaptiveDialogSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One shape serves both the shadow and the surface, so the shadow follows the rounded corners.
    // clip = false on the shadow leaves the clipping to the Surface's own shape.
    val shape = RoundedCornerShape(UiDimensions.dialogCornerRadius)
    // tonalElevation is 0.dp so that panelBackground is drawn exactly, without a tonal tint. The
    // depth comes only from the shadow modifier.
    Surface(
        modifier = modifier.shadow(UiDimensions.dialogElevation, shape, clip = false),
        shape = shape,
        color = interfaceStyleColors().panelBackground,
        tonalElevation = 0.dp,
        content = content,
    )
}

/**
 * Enter (on key down) runs [onEnter] while [enabled]; the key is then consumed.
 */
fun Modifier.taskDialogListEnterKeyHandler(
    enabled: Boolean,
    onEnter: () -> Unit,
): Modifier = onPreviewKeyEvent { event ->
    val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
    // Only a KeyDown of Enter or NumPad Enter is consumed, and only while enabled. KeyUp and every
    // other key return false and travel on. Because this is a preview handler, it runs before
    // focused children such as text fields, which therefore never see that Enter press.
    if (enabled && isEnter && event.type == KeyEventType.KeyDown) {
        onEnter()
        true
    } else {
        false
    }
}
