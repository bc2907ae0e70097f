package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.AppAlertDialog
import ua.fenvovan.mp.common.ui.overlay.TrackUiOverlay
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.module.bundle.BundleContentsCategoryType
import ua.fenvovan.mp.domain.module.bundle.BundleContentsDetail
import ua.fenvovan.mp.feature.modulehtml.InterfaceScaledModuleHtml
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.category_bible_modules
import ua.fenvovan.mp.shared.generated.resources.category_commentaries
import ua.fenvovan.mp.shared.generated.resources.category_cross_references
import ua.fenvovan.mp.shared.generated.resources.category_dictionaries
import ua.fenvovan.mp.shared.generated.resources.category_fonts
import ua.fenvovan.mp.shared.generated.resources.category_others
import ua.fenvovan.mp.shared.generated.resources.category_reading_plans
import ua.fenvovan.mp.shared.generated.resources.category_subheadings
import ua.fenvovan.mp.shared.generated.resources.category_themes
import ua.fenvovan.mp.shared.generated.resources.module_management_bundle_contents_present_mark
import ua.fenvovan.mp.shared.generated.resources.module_management_dowload_confirm_dialog_confirm_button_label

@Composable
private fun DependencyInstallConfirmationDialog(
    confirmation: DependencyInstallConfirmation,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // One line per module, joined with newlines and no trailing separator; an empty list yields an
    // empty dialog text.
    val moduleList = confirmation.modulesToInstallOrUpdate.joinToString(separator = "\n") { module ->
        "${when (module.action) { ModuleInstallAction.INSTALL -> "- ${module.fileName}"; ModuleInstallAction.UPDATE -> "- ${module.fileName} (${module.existingFileName ?: module.fileName})" }}"
    }
    TrackUiOverlay()
    AppAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppTextButton(
                onClick = onConfirm,
                content = {
                    Text(stringResource(Res.string.module_management_dowload_confirm_dialog_confirm_button_label))
                },
            )
        },
        dismissButton = {
            CloseDialogButton(
                onClick = onDismiss,
            )
        },
        text = {
            Text(
                text = moduleList,
            )
        },
    )
}

@Composable
private fun BundleContentsSection(
    detail: BundleContentsDetail,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
    ) {
        // Blank info HTML renders nothing rather than an empty HTML area.
        if (detail.infoHtml.isNotBlank()) {
            InterfaceScaledModuleHtml(
                html = detail.infoHtml,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = UiDimensions.spaceXl * 10),
                selectionBackgroundColor = interfaceStyleColors().selectionBackground,
            )
        }
        // Resolved once before the loop, since every present entry reuses the same suffix.
        val presentSuffix = stringResource(Res.string.module_management_bundle_contents_present_mark)
        detail.categories.forEach { category ->
            Text(
                text = stringResource(category.type.titleResource),
                style = MaterialTheme.typography.labelLarge,
                color = interfaceStyleColors().foreground,
                fontWeight = FontWeight.SemiBold,
            )
            category.entries.forEach { entry ->
                Text(
                    text = buildString {
                        // Parts are separated by two spaces, and blank descriptions are skipped,
                        // so "X" with description "Y" and present set reads "X  Y  " followed by
                        // the mark.
                        append(entry.displayName)
                        if (entry.description.isNotBlank()) {
                            append("  ")
                            append(entry.description)
                        }
                        if (entry.present) {
                            append("  ")
                            append(presentSuffix)
                        }
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = interfaceStyleColors().ancillaryText,
                )
            }
        }
    }
}

/**
 * The when is exhaustive with no else branch, so adding a category type fails compilation until it
 * gets a title here.
 */
private val BundleContentsCategoryType.titleResource: StringResource
    get() = when (this) {
        BundleContentsCategoryType.BIBLE -> Res.string.category_bible_modules
        BundleContentsCategoryType.COMMENTARY -> Res.string.category_commentaries
        BundleContentsCategoryType.DICTIONARY -> Res.string.category_dictionaries
        BundleContentsCategoryType.SUBHEADINGS -> Res.string.category_subheadings
        BundleContentsCategoryType.CROSS_REFERENCES -> Res.string.category_cross_references
        BundleContentsCategoryType.READING_PLAN -> Res.string.category_reading_plans
        BundleContentsCategoryType.FONT -> Res.string.category_fonts
        BundleContentsCategoryType.THEME -> Res.string.category_themes
        BundleContentsCategoryType.OTHER -> Res.string.category_others
    }

private fun Modifier.updateModulesListPressGesture(
    onClick: () -> Unit,
    onHoldUnlock: () -> Unit,
): Modifier = composed {
    // pointerInput is keyed on Unit, so its gesture coroutine is not restarted when the callbacks
    // change; these updated states let that running coroutine always call the latest onClick and
    // onHoldUnlock instead of the ones captured at first composition.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnHoldUnlock by rememberUpdatedState(onHoldUnlock)
    // A short press runs the click action, holding the press unlocks it
    pointerInput(Unit) {
        detectTapGestures(
            onTap = { currentOnClick() },
            onLongPress = { currentOnHoldUnlock() },
        )
    }
}
