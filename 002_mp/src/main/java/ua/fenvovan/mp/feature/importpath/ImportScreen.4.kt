package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogListItemPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_confirm_from

// Lists the source file names chosen for import, under a confirmation line.
@Composable
private fun ImportConfirmSourceFiles(
    sourceFileNames: List<String>
) {
    // The colours are read once and shared by the heading and every name.
    val colors = interfaceStyleColors()
    // The spaceXs gap separates the heading from the first name as well as the names from each
    // other.
    Column(
        modifier = Modifier.fillMaxWidth().padding(dialogListItemPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(Res.string.import_confirm_from),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Names appear in list order, each on its own line, indented and bulleted. Duplicates are
        // shown twice, and an empty list leaves only the heading.
        sourceFileNames.forEach { fileName ->
            Text(
                text = "• $fileName",
                modifier = Modifier.padding(start = UiDimensions.spaceXl),
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
