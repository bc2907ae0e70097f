package ua.fenvovan.mp.workspace.contentscale

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.dialog.TaskDialogConfirmCancelHeader
import ua.fenvovan.mp.domain.style.StyleTextStyle
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.content_scale_ancillary_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_ancillary_section
import ua.fenvovan.mp.shared.generated.resources.content_scale_bible_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_bible_section
import ua.fenvovan.mp.shared.generated.resources.content_scale_keep
import ua.fenvovan.mp.shared.generated.resources.content_scale_notes_sample
import ua.fenvovan.mp.shared.generated.resources.content_scale_notes_section
import ua.fenvovan.mp.shared.generated.resources.content_scale_title

// Panel body: the commit/cancel header above the scrollable group of scale sections.
@Composable
private fun WorkspaceContentScaleScreenContent(
    state: WorkspaceContentScaleState,
    panelMaxHeight: Dp,
    scrollState: ScrollState,
    bibleBodyTextStyle: StyleTextStyle,
    studyBodyTextStyle: StyleTextStyle,
    notesBodyTextStyle: StyleTextStyle,
    showCopyConfirm: MutableState<Boolean>,
    onEvent: (WorkspaceContentScaleUiEvent) -> Unit,
) {
    // Caps the whole panel at panelMaxHeight; the header takes its share first and the scrollable
    // sections get the rest.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = panelMaxHeight),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Kept across recompositions so the header gets the same lambda unless onEvent changes.
        val commitAction = remember(onEvent) {
            { onEvent(WorkspaceContentScaleUiEvent.Commit) }
        }
        val cancelAction = remember(onEvent) {
            { onEvent(WorkspaceContentScaleUiEvent.Cancel) }
        }
        TaskDialogConfirmCancelHeader(
            title = stringResource(Res.string.content_scale_title),
            onAccept = commitAction,
            onCancel = cancelAction,
            cancelContentDescription = stringResource(Res.string.content_scale_keep),
            acceptContentDescription = stringResource(Res.string.content_scale_keep),
        )
        // Weight with fill = false lets the sections be only as tall as their content but never
        // taller than the space left under the header, so the header stays in view and the
        // sections scroll once the panel reaches its cap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f, fill = false)
                .verticalScroll(state = scrollState)
                .padding(
                    start = ContentScalePanelHorizontalPadding,
                    end = ContentScalePanelHorizontalPadding,
                    bottom = ContentScalePanelContentPadding,
                ),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(ContentScaleGroupSpacing),
        ) {
            // The Bible section and its copy button are shown only when the workspace has a Bible
            // window; the other sections are always shown.
            if (state.hasBibleWindow) {
                val bibleTextStyle = bibleBodyTextStyle
                ContentScaleAxisSection(
                    title = stringResource(Res.string.content_scale_bible_section),
                    percentage = state.biblePercentage,
                    entryPercentage = state.entryBiblePercentage,
                    sampleText = stringResource(Res.string.content_scale_bible_sample),
                    textStyle = bibleTextStyle,
                    onPercentageChange = remember(onEvent) {
                        { value -> onEvent(WorkspaceContentScaleUiEvent.BiblePercentageChanged(value)) }
                    },
                    trailingContent = {
                        IconButton(onClick = { showCopyConfirm.value = true }) {
                            Icon(Icons.Filled.ContentCopy, contentDescription = null)
                        }
                    },
                )
            }
            // Each section receives both the live percentage and the one captured on entry, so a
            // change can be compared with where it started.
            ContentScaleAxisSection(
                title = stringResource(Res.string.content_scale_ancillary_section),
                percentage = state.studyPercentage,
                entryPercentage = state.entryStudyPercentage,
                sampleText = stringResource(Res.string.content_scale_ancillary_sample),
                textStyle = studyBodyTextStyle,
                onPercentageChange = remember(onEvent) {
                    { value -> onEvent(WorkspaceContentScaleUiEvent.StudyPercentageChanged(value)) }
                },
            )
            ContentScaleAxisSection(
                title = stringResource(Res.string.content_scale_notes_section),
                percentage = state.notesPercentage,
                entryPercentage = state.entryNotesPercentage,
                sampleText = stringResource(Res.string.content_scale_notes_sample),
                textStyle = notesBodyTextStyle,
                onPercentageChange = remember(onEvent) {
                    { value -> onEvent(WorkspaceContentScaleUiEvent.NotesPercentageChanged(value)) }
                },
            )
            // The interface scale has no sample text or text style, unlike the content sections
            // above.
            InterfaceScaleAxisSection(
                percentage = state.interfacePercentage,
                entryPercentage = state.entryInterfacePercentage,
                onPercentageChange = remember(onEvent) {
                    { value -> onEvent(WorkspaceContentScaleUiEvent.InterfacePercentageChanged(value)) }
                },
            )
        }
    }
}
