package ua.fenvovan.mp.feature.note.selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors

@Composable
private fun NotesSelectList(
    state: NotesSelectUiState,
    onEvent: (NotesSelectUiEvent) -> Unit,
) {
    val colors = interfaceStyleColors()
    // Remembered state keeps the scroll position across recompositions.
    val listState = rememberLazyListState()
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
        ) {
            // The lazy list scope is passed in explicitly so the row-building code stays outside
            // this composable.
            notesSelectListLazyContent(state, colors, onEvent, this)
        }
        // Scroll bar drawn over the list, sharing its scroll state
        LazyListScrollBar(listState)
    }
}

@Composable
private fun NotesSelectPreview(
    state: NotesSelectUiState,
) {
    val colors = interfaceStyleColors()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = dialogHorizontalPadding())
            .padding(vertical = UiDimensions.spaceSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label and its spacer are shown together only for a non-empty label, so an empty
        // label leaves no gap above the text.
        if (state.previewPathLabel.isNotEmpty()) {
            Text(
                text = state.previewPathLabel,
                color = colors.foreground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(UiDimensions.spaceSm))
        }
        // The text takes the remaining height and scrolls by itself, so a long preview scrolls
        // while the path label stays fixed at the top.
        Text(
            text = state.previewText,
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            color = colors.foreground,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
