package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_cd
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm_primary
import ua.fenvovan.mp.shared.generated.resources.content_scale_copy_confirm_secondary

// Body text of the copy-confirm dialog, showing the current Bible percentage.
@Composable
private fun CopyConfirmText(state: WorkspaceContentScaleState, colors: InterfaceStyleColors) {
    // The Bible percentage fills the string's format argument, so the resource needs a matching
    // placeholder.
    Text(
        text = stringResource(Res.string.content_scale_copy_confirm, state.biblePercentage),
        color = colors.foreground,
    )
}

/**
 * Wraps the Int in the Bible event and passes it through unchanged, with no clamping here. The
 * three handlers below do the same for their own events.
 */
private fun biblePercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value -> onEvent(WorkspaceContentScaleUiEvent.SetBiblePercentage(value)) }

private fun studyPercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value -> onEvent(WorkspaceContentScaleUiEvent.SetStudyPercentage(value)) }

private fun notesPercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value -> onEvent(WorkspaceContentScaleUiEvent.SetNotesPercentage(value)) }

private fun interfacePercentageChangeHandler(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
): (Int) -> Unit = { value -> onEvent(WorkspaceContentScaleUiEvent.SetInterfacePercentage(value)) }

/**
 * The copy icon sends no event itself; it only raises the confirmation flag, so any copy request
 * goes through the dialog buttons.
 */
@Composable
private fun CopyIconButton(showCopyConfirm: MutableState<Boolean>) {
    SquareIconButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, true) },
        icon = FenvoVanIcons.Copy,
        contentDescription = stringResource(Res.string.content_scale_copy_cd),
    )
}

@Composable
private fun ConfirmPrimaryButton(
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
    showCopyConfirm: MutableState<Boolean>,
) {
    PrimaryActionButton(
        onClick = { onPrimaryAction(onEvent, showCopyConfirm) },
    ) {
        Text(stringResource(Res.string.content_scale_copy_confirm_primary))
    }
}

@Composable
private fun ConfirmSecondaryButton(showCopyConfirm: MutableState<Boolean>) {
    // Dismissing sends no event; it only clears the flag and leaves every percentage as it was.
    SecondaryActionButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, false) },
    ) {
        Text(stringResource(Res.string.content_scale_copy_confirm_secondary))
    }
}
