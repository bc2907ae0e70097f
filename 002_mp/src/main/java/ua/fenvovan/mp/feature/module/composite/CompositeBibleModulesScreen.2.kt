package ua.fenvovan.mp.feature.module.composite

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.module.composite.CompositeBibleModule
import ua.fenvovan.mp.feature.bookset.bookSetSelectionTitle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.composite_bible_modules_delete_cd

/**
 * A list row showing the abbreviation, optional description and component summary, with a trailing
 * delete button.
 */
@Composable
internal fun CompositeBibleModuleListItem(
    module: CompositeBibleModule,
    customBookSets: List<CustomBookSet>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = interfaceStyleColors()
    val mappingSummary = compositeMappingSummary(module, customBookSets)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this column takes onClick, so a tap on the delete button never also opens the
        // module.
        Column(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = module.abbreviation,
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank description is skipped rather than shown as an empty line that would still
            // take spacing.
            if (module.description.isNotBlank()) {
                Text(
                    text = module.description,
                    color = colors.foreground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // With no components the summary is empty and the line is skipped, so no blank gap is
            // added by spacedBy.
            if (mappingSummary.isNotBlank()) {
                Text(
                    text = mappingSummary,
                    color = colors.ancillaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        SquareIconButton(
            onClick = onDelete,
            icon = FenvoVanIcons.close,
            contentDescription = stringResource(Res.string.composite_bible_modules_delete_cd),
            tint = colors.ancillaryText,
            iconSize = UiDimensions.fieldClearIconSize,
        )
    }
}

// Each component is shown as "<module abbreviation> · <book set title>", joined with "; ".
@Composable
private fun compositeMappingSummary(
    module: CompositeBibleModule,
    customBookSets: List<CustomBookSet>,
): String {
    val parts = mutableListOf<String>()
    for (component in module.components) {
        // The title comes from the custom book sets passed in, so a component's set is labelled by
        // that list.
        val setTitle = bookSetSelectionTitle(component.bookSet, customBookSets)
        parts.add("${component.moduleAbbreviation} · $setTitle")
    }
    // Two components give, for example, "A · Set1; B · Set2"; none give an empty string.
    return parts.joinToString(separator = "; ")
}
