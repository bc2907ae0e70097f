package ua.fenvovan.mp.feature.importpath

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.importpath.ImportProgress
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_progress_applying
import ua.fenvovan.mp.shared.generated.resources.import_progress_examining_zip
import ua.fenvovan.mp.shared.generated.resources.import_progress_importing
import ua.fenvovan.mp.shared.generated.resources.import_progress_reading_input

@Composable
private fun ImportBusyBody(progress: ImportProgress) {
    // Centering keeps the spinner level with the message even when a long path wraps onto several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(UiDimensions.spaceXl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is passed, so the spinner is indeterminate and keeps turning through
        // every stage.
        CircularProgressIndicator()
        Text(
            text = progressMessage(progress),
            color = interfaceStyleColors().foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Used as an expression with no else branch, so every ImportProgress case must be covered; a new
 * stage won't compile until it gets a message here.
 */
@Composable
private fun progressMessage(progress: ImportProgress?): String =
    when (progress) {
        is ImportProgress.Importing -> stringResource(Res.string.import_progress_importing, progress.displayRelativePath)
        // No progress reported yet is shown as reading the input files.
        ImportProgress.ReadingInputFiles, null -> stringResource(Res.string.import_progress_reading_input)
        ImportProgress.ExaminingZipContent -> stringResource(Res.string.import_progress_examining_zip)
        ImportProgress.Applying -> stringResource(Res.string.import_progress_applying)
    }
