package ua.fenvovan.mp.feature.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SearchFilterTextField
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.module_selection_clear_search_cd
import ua.fenvovan.mp.shared.generated.resources.search_filter_label

@Composable
private fun ModuleManagementSearchFilter(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = stringResource(Res.string.search_filter_label),
    requestFocusAndKeyboardOnAppear: Boolean = true,
    selectAllOnAppear: Boolean = false,
) {
    SearchFilterTextField(
        value = value,
        onValueChange = onValueChange,
        clearContentDescription = stringResource(Res.string.module_selection_clear_search_cd),
        modifier = modifier.widthIn(min = UiDimensions.entryFieldMinWidth, max = UiDimensions.searchFieldMaxWidth),
        label = label,
        requestFocusAndKeyboardOnAppear = requestFocusAndKeyboardOnAppear,
        selectAllOnAppear = selectAllOnAppear,
    )
}

/**
 * The default fills the width, but a caller passing its own modifier replaces it and must add
 * width sizing itself.
 */
@Composable
private fun ModuleManagementLinearProgress(
    progressFraction: Float?,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    if (progressFraction == null) {
        // Unknown progress: show an indeterminate bar
        LinearProgressIndicator(modifier = modifier)
    } else {
        // Keyed on progressFraction so the lambda passed to the indicator is rebuilt only when the
        // fraction changes and stays the same instance across other recompositions.
        val progress = remember(progressFraction) { { progressFraction } }
        LinearProgressIndicator(
            progress = progress,
            modifier = modifier,
        )
    }
}

@Composable
private fun ModuleManagementProgressLine(
    text: String,
    progressFraction: Float? = null,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.spaceXs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = interfaceStyleColors().ancillaryText,
        )
        // Leaving progressFraction at its null default shows the indeterminate bar.
        ModuleManagementLinearProgress(progressFraction = progressFraction)
    }
}
