/*
 * Holds the remark balloon's button labels, icons and discard/delete dialog parts as lambdas built
 * once, when the object is first used, so callers hand Compose the same instance on every
 * recomposition. Each lambda resolves its string with stringResource only when it is composed. The
 * texts therefore follow the current resources rather than being fixed when the object is created.
 */
package ua.fenvovan.mp.feature.bible.markup.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.StandardDialogTitle
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_cancel
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_button_delete
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_button_discard
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_button_save
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_cancel_cd
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_confirm_delete_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_confirm_discard_message
import ua.fenvovan.mp.shared.generated.resources.bible_remark_editor_confirm_discard_title

// Single-instance composable lambdas for the remark balloon's button contents and
// confirmation dialog parts.
internal object BibleRemarkBalloonOverlaySingletons {

    val deleteIconButton: @Composable RowScope.() -> Unit =
        { Icon(imageVector = FenvoVanIcons.delete, contentDescription = stringResource(Res.string.bible_remark_editor_button_delete), modifier = Modifier.size(UiDimensions.smallIconSize)) }
    /**
     * Same small icon size as the delete icon, so the two icon buttons line up in one row.
     */
    val cancelIconButton: @Composable RowScope.() -> Unit =
        { Icon(imageVector = FenvoVanIcons.close, contentDescription = stringResource(Res.string.bible_remark_editor_cancel_cd), modifier = Modifier.size(UiDimensions.smallIconSize)) }
    /**
     * The RowScope receiver matches Material3 button content slots, which lay their content out in
     * a row.
     */
    val saveButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.bible_remark_editor_button_save)) }
    val deleteButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.bible_remark_editor_button_delete)) }
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.appearance_style_dialog_cancel)) }
    /**
     * No receiver, so it fits a dialog's plain text slot rather than a button's content.
     */
    val confirmDeleteMessage: @Composable () -> Unit = { Text(stringResource(Res.string.bible_remark_editor_confirm_delete_message)) }
    val discardButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.bible_remark_editor_button_discard)) }
    val cancelDialogButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(Res.string.appearance_style_dialog_cancel)) }
    /**
     * Wrapped in StandardDialogTitle rather than plain Text, unlike the dialog messages.
     */
    val discardDialogTitle: @Composable () -> Unit = { StandardDialogTitle(stringResource(Res.string.bible_remark_editor_confirm_discard_title)) }
    val discardDialogMessage: @Composable () -> Unit = { Text(stringResource(Res.string.bible_remark_editor_confirm_discard_message)) }
}
