package ua.fenvovan.mp.feature.bible.window

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.DestructiveActionButton
import ua.fenvovan.mp.common.ui.control.PrimaryActionButton
import ua.fenvovan.mp.common.ui.control.SecondaryActionButton
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_cancel
import ua.fenvovan.mp.shared.generated.resources.action_create
import ua.fenvovan.mp.shared.generated.resources.action_delete
import ua.fenvovan.mp.shared.generated.resources.action_keep
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_copy_to_windows_modules_confirm
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_create_confirm
import ua.fenvovan.mp.shared.generated.resources.bible_window_features_module_delete_confirm

@Composable
private fun CopyConfirmButton(showCopyConfirm: MutableState<Boolean>) {
    // Cancel only hides the copy prompt. No menu callback runs.
    SecondaryActionButton(
        onClick = { setShowCopyConfirm(showCopyConfirm, false) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun CopyConfirmText(menuColors: InterfaceStyleColors) {
    Text(
        stringResource(Res.string.bible_window_features_copy_to_windows_modules_confirm),
        color = menuColors.foreground,
    )
}

private fun onCreateConfirmed(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
) {
    // The prompt is hidden before the callback runs, so it closes even if the callback fails.
    setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, false)
    menu.onModuleShownFeaturesCreated()
}

@Composable
private fun CreateConfirmButton(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
) {
    PrimaryActionButton(
        onClick = { onCreateConfirmed(menu, showModuleFeaturesCreateConfirm) },
    ) {
        Text(stringResource(Res.string.action_create))
    }
}

@Composable
private fun CreateCancelButton(showModuleFeaturesCreateConfirm: MutableState<Boolean>) {
    SecondaryActionButton(
        onClick = { setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, false) },
    ) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun CreateConfirmText(
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
) {
    // The module abbreviation fills the placeholder in the create-confirm string.
    Text(
        stringResource(
            Res.string.bible_window_features_module_create_confirm,
            menu.moduleAbbreviation,
        ),
        color = menuColors.foreground,
    )
}

private fun onDeleteFeaturesEngaged(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    // Closes the delete prompt and disengages the features without deleting them, so they stay
    // stored and checking again re-engages them with no create prompt.
    setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, false)
    menu.onModuleShownFeaturesEngaged(false)
}

private fun onDeleteFeaturesDeleted(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, false)
    menu.onModuleShownFeaturesDeleted()
}

@Composable
private fun DeleteConfirmButton(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
) {
    // This is the only place in this file that calls onModuleShownFeaturesDeleted.
    DestructiveActionButton(
        onClick = { onDeleteFeaturesDeleted(menu, showModuleFeaturesDeleteConfirm) },
    ) {
        Text(stringResource(Res.string.action_delete))
    }
}

@Composable
private fun KeepFeaturesButton(keepModuleFeatures: () -> Unit) {
    // The handler is passed through unchanged, so the caller decides what Keep does and whether
    // the prompt closes.
    SecondaryActionButton(
        onClick = keepModuleFeatures,
    ) {
        Text(stringResource(Res.string.action_keep))
    }
}

@Composable
private fun DeleteConfirmText(
    menu: BibleWindowControlMenuProps,
    menuColors: InterfaceStyleColors,
) {
    Text(
        stringResource(
            Res.string.bible_window_features_module_delete_confirm,
            menu.moduleAbbreviation,
        ),
        color = menuColors.foreground,
    )
}

// Unchecking asks before deleting; checking engages stored features or asks to create them first.
private fun onFeaturesToggled(
    menu: BibleWindowControlMenuProps,
    showModuleFeaturesDeleteConfirm: MutableState<Boolean>,
    showModuleFeaturesCreateConfirm: MutableState<Boolean>,
    checked: Boolean,
) {
    // Unchecking never deletes directly. It only raises the delete prompt, and deletion waits for
    // that prompt's Delete button.
    if (!checked) {
        setShowModuleFeaturesDeleteConfirm(showModuleFeaturesDeleteConfirm, true)
    } else {
        // Stored features are re-engaged without any prompt. The create prompt appears only when
        // nothing is stored for the module yet.
        if (menu.moduleShownFeaturesStored) {
            menu.onModuleShownFeaturesEngaged(true)
        } else {
            setShowModuleFeaturesCreateConfirm(showModuleFeaturesCreateConfirm, true)
        }
    }
}
