package ua.fenvovan.mp.feature.style

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.common.ui.style.scaledByInterface
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.domain.style.AppearanceStyleCatalogEntry
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_bundled_classic
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_custom
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_imported
import ua.fenvovan.mp.shared.generated.resources.appearance_style_catalog_subtitle_material_1
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_bible
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_interface
import ua.fenvovan.mp.shared.generated.resources.appearance_style_dialog_page_study
import ua.fenvovan.mp.shared.generated.resources.dialog_action_edit

/**
 * isActive styles the text (bold, selection colours), while isSelected drives the background
 * highlight and the edit button. The two are independent.
 */
@Composable
internal fun AppearanceStyleCatalogRow(
    entry: AppearanceStyleCatalogEntry,
    isActive: Boolean,
    isSelected: Boolean,
    onSelect: () -> Unit,
    onConfirmSelection: () -> Unit,
    onEdit: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val titleColor =
        if (isActive) {
            colors.selectionForeground
        } else {
            colors.foreground
        }
    val detailColor =
        if (isActive) {
            // On an active row the detail line is the selection foreground at 82% alpha, so it
            // stays readable but sits visually below the title.
            colors.selectionForeground.copy(alpha = 0.82f)
        } else {
            colors.ancillaryText
        }

    // Modifier order matters here. clip comes before background so the selection fill gets rounded
    // corners, and combinedClickable comes before padding so the padded area also reacts to taps.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(UiDimensions.cornerRadiusSm))
                .then(
                    if (isSelected) {
                        Modifier.background(colors.selectionBackground)
                    } else {
                        Modifier
                    },
                ).combinedClickable(
                    onClick = onSelect,
                    onDoubleClick = onConfirmSelection,
                ).padding(dialogListItemPadding())
                .heightIn(min = UiDimensions.iconButtonSize.scaledByInterface()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts only the width left after the edit button, so long names
        // ellipsize instead of pushing the button out.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = entry.name,
                style = MaterialTheme.typography.bodyLarge,
                color = titleColor,
                fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(entry.catalogSubtitleRes()),
                style = MaterialTheme.typography.bodySmall,
                color = detailColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The edit action is offered only on the selected row.
        if (isSelected) {
            SquareIconButton(
                icon = FenvoVanIcons.edit,
                contentDescription = stringResource(Res.string.dialog_action_edit),
                tint = colors.foreground,
                onClick = onEdit,
            )
        }
    }
}

/**
 * Branch order decides the subtitle. The exact name "Material 1" wins even if that entry is also
 * bundled, and a bundled entry is labelled classic even if it has a user legacy theme file.
 */
private fun AppearanceStyleCatalogEntry.catalogSubtitleRes(): StringResource =
    when {
        name == "Material 1" -> Res.string.appearance_style_catalog_subtitle_material_1
        isBundled -> Res.string.appearance_style_catalog_subtitle_bundled_classic
        hasUserLegacyThemeFile -> Res.string.appearance_style_catalog_subtitle_imported
        else -> Res.string.appearance_style_catalog_subtitle_custom
    }

/**
 * The when is exhaustive over the enum, so adding a page forces a title here.
 */
private fun AppearanceStyleEditPage.titleRes(): StringResource =
    when (this) {
        AppearanceStyleEditPage.INTERFACE -> Res.string.appearance_style_dialog_page_interface
        AppearanceStyleEditPage.BIBLE -> Res.string.appearance_style_dialog_page_bible
        AppearanceStyleEditPage.STUDY -> Res.string.appearance_style_dialog_page_study
    }
