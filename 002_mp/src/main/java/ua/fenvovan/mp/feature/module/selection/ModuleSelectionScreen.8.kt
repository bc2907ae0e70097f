package ua.fenvovan.mp.feature.module.selection

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar

// Lays out the module list in the remaining height of the column, with a scroll bar over it.
@Composable
private fun ColumnScope.ModuleTable(listState: LazyListState = rememberLazyListState(), userScrollEnabled: Boolean = true, content: LazyListScope.() -> Unit) {
    // weight(1f) gives the box a bounded height; a LazyColumn given unbounded height inside a
    // Column throws at measure time.
    Box(Modifier
        .fillMaxWidth()
        .weight(1f),
        contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            userScrollEnabled = userScrollEnabled,
            content = content
        )
        // Placed after the list so it draws on top; it shares listState, so it follows the list's
        // scroll position.
        LazyListScrollBar(listState)
    }
}
