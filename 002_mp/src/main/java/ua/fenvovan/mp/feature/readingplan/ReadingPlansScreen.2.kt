package ua.fenvovan.mp.feature.readingplan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogContentPadding

// Direction step: lists the reading direction choices in a scrollable column.
@Composable
private fun DirectionStep(
    onEvent: (ReadingPlansUiEvent) -> Unit,
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // the options. The gap adds spaceMd to the section spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(dialogContentPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing + UiDimensions.spaceMd),
        horizontalAlignment = Alignment.Start,
    ) {
        // Options appear in directionChooserOptions order. The click lambda is remembered per
        // onEvent and direction, so it is rebuilt only when either changes.
        ReadingPlansDirection.directionChooserOptions.forEach { direction ->
            ReadingPlansChoice(
                title = stringResource(direction.titleResource),
                description = stringResource(direction.explanationResource),
                enabled = true,
                onClick = remember(onEvent, direction) {
                    { onEvent(ReadingPlansUiEvent.DirectionSelected(direction)) }
                },
            )
        }
    }
}
