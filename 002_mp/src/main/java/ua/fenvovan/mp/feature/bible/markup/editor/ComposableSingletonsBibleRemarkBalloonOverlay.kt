/*
 * Holds fixed composable lambdas that draw the icons, button labels and confirmation dialog text
 * for the remark editor. Each lambda looks up its string resource when it is composed. Since each
 * is an object property, callers share one lambda instance that is not rebuilt on recomposition.
 * Slots with a RowScope receiver fit button content, and plain ones fit dialog title and body
 * slots. They hold no state and can be used in any order.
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

// Shared button and dialog contents used by the remark balloon overlay.
object ComposableSingletonsBibleRemarkBalloonOverlay {

    /**
     * The content description reuses the delete button label, so a screen reader announces the
     * icon and the text button with the same word.
     */
    internal val `deleteIcon`: @Composable RowScope.() -> Unit = {
        Icon(
            FenvoVanIcons.delete, stringResource(Res.string.bible_remark_editor_button_delete), modifier = Modifier.size(UiDimensions.smallIconSize)
        )
    }

    /**
     * Labelled with the cancel content-description string, not a close string. Sized by the same
     * shared small-icon dimension as the delete icon.
     */
    internal val `closeIcon`: @Composable RowScope.() -> Unit = {
        Icon(
            FenvoVanIcons.close, stringResource(Res.string.bible_remark_editor_cancel_cd), modifier = Modifier.size(UiDimensions.smallIconSize)
        )
    }

    internal val `saveText`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.bible_remark_editor_button_save))
    }

    internal val `deleteText`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.bible_remark_editor_button_delete))
    }

    /**
     * The label comes from the appearance style dialog resource. It has the same content as
     * cancelDialogText, but a change to one does not change the other.
     */
    internal val `cancelText`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.appearance_style_dialog_cancel))
    }

    /**
     * Has no RowScope receiver, so it fits a dialog body slot rather than a button.
     */
    internal val `confirmDeleteMessage`: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.bible_remark_editor_confirm_delete_message))
    }

    internal val `discardText`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.bible_remark_editor_button_discard))
    }

    internal val `cancelDialogText`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Res.string.appearance_style_dialog_cancel))
    }

    /**
     * Modifier and false are passed by position, so they map to StandardDialogTitle's second and
     * third parameters in that order.
     */
    internal val `confirmDiscardTitle`: @Composable () -> Unit = {
        StandardDialogTitle(title = stringResource(Res.string.bible_remark_editor_confirm_discard_title), Modifier, false)
    }

    internal val `confirmDiscardMessage`: @Composable () -> Unit = {
        Text(text = stringResource(Res.string.bible_remark_editor_confirm_discard_message))
    }
}
