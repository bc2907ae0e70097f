package ua.fenvovan.mp.feature.bookabbreviation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.ui.control.EmptyListMessage
import ua.fenvovan.mp.common.ui.control.LazyListScrollBar
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.dialogHorizontalPadding
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_apply_order
import ua.fenvovan.mp.shared.generated.resources.book_abbreviations_empty

/**
 * Body of the book abbreviations dialog: the editor when a draft exists, otherwise a hint
 * followed by a loading indicator, an empty message, or the scrollable list.
 */
@Composable
private fun ColumnScope.BookAbbreviationsScreen_content(
 state: BookAbbreviationsState,
 editor: BookAbbreviationsEditorDraft?,
 languageDisplayNameProvider: LanguageDisplayNameProvider,
 displayLanguageCode: String,
 onEvent: (BookAbbreviationsScreenEvent) -> Unit,
) {
 // A draft in progress replaces the whole list view, even while items are loading.
 when {
 editor != null -> BookAbbreviationsEditorContent(
 editor = editor,
 bibleModuleAvailable = state.bibleModuleAvailable,
 languageDisplayNameProvider = languageDisplayNameProvider,
 displayLanguageCode = displayLanguageCode,
 onEvent = onEvent,
 )
 else -> {
 Column(modifier = Modifier.fillMaxSize()) {
 Text(
 text = stringResource(Res.string.book_abbreviations_apply_order),
 modifier = Modifier
 .fillMaxWidth()
 .padding(horizontal = dialogHorizontalPadding())
 .padding(bottom = UiDimensions.spaceSm),
 color = interfaceStyleColors().ancillaryText,
 style = MaterialTheme.typography.bodySmall,
 )
 // Loading is checked before emptiness, so an empty list that is still loading shows the indicator
 // rather than the empty message.
 if (state.isLoading) {
 // weight(1f) gives the indicator all the height left below the hint, so it centers in that space.
 Box(
 modifier = Modifier.weight(1f).fillMaxWidth(),
 contentAlignment = Alignment.Center,
 ) {
 CircularProgressIndicator()
 }
 } else if (state.sortedItems.isEmpty()) {
 EmptyListMessage(
 stringResource(Res.string.book_abbreviations_empty),
 Modifier
 .fillMaxWidth()
 .padding(horizontal = dialogHorizontalPadding())
 .padding(top = UiDimensions.spaceMd),
 )
 } else {
 // This state is remembered only while the list branch is shown. Switching to loading, empty or
 // the editor drops it, so the scroll position starts again from the top.
 val listState = rememberLazyListState()
 // The scrollbar shares listState and is drawn over the list inside the same Box.
 Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
 LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
 bookAbbreviationItems(state, languageDisplayNameProvider, displayLanguageCode, onEvent)
 }
 LazyListScrollBar(listState)
 }
 }
 }
 }
 }
}
