/*
 * Lays out the cross-reference window for one verse as a single column: a header row with the
 * source verse and copy, share and close buttons, then the tap-action bar, a filter field, a
 * progress bar while loading, and the reference list. The shown controls turn user actions into
 * CrossReferencesForVerseUiEvent values for onEvent, except close, which calls onDismiss directly.
 * What is drawn comes from the given state, so a change shows only once the caller supplies a new
 * state. The two helpers build per-reference callbacks, and the long-click one sends the negated
 * flag, null staying null.
 */
package ua.fenvovan.mp.feature.crossreference

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.common.ui.style.interfaceStyleColors
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.feature.bible.comparison.FoundItemsTapActionBar
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.action_share
import ua.fenvovan.mp.shared.generated.resources.bible_window_control_button_find_in_text
import ua.fenvovan.mp.shared.generated.resources.category_cross_references
import ua.fenvovan.mp.shared.generated.resources.dialog_close

/**
 * Cross references of one verse: the source verse on top, the text filter, then the references.
 */
@Composable
internal fun CrossReferencesForVerseScreen(
    hostSize: IntSize,
    state: CrossReferencesForVerseState,
    profilePrefs: ProfilePrefs,
    onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = interfaceStyleColors()
    // Remembered so the scroll position survives recompositions caused by filtering or progress
    // updates.
    val listState = rememberLazyListState()
    // Created on each recomposition, not remembered, so rows always receive the current items,
    // request, state and colors.
    val itemContent = CrossReferencesForVerseItemContent(state.items, state.request, state, colors, onEvent)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.panelBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = UiDimensions.spaceSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Falls back to the category title when the source verse text is empty or only
            // whitespace; weight(1f) gives the text the width the three buttons leave, and long
            // text is cut to two lines with an ellipsis.
            Text(
                text = state.sourceVerseText.ifBlank { stringResource(Res.string.category_cross_references) },
                modifier = Modifier
                    .weight(1f)
                    .clickable { onEvent(CrossReferencesForVerseUiEvent.SourceVerseClick) },
                color = colors.foreground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            SquareIconButton(
                onClick = { onEvent(CrossReferencesForVerseUiEvent.CopyReferences) },
                imageVector = FenvoVanIcons.copy,
                contentDescription = null,
            )
            // Sends the same events as the share actions of the bar below: a click shares, a long
            // click opens share settings.
            SquareIconButton(
                onClick = { onEvent(CrossReferencesForVerseUiEvent.ShareSelected) },
                imageVector = FenvoVanIcons.share,
                contentDescription = stringResource(Res.string.action_share),
                onLongClick = { onEvent(CrossReferencesForVerseUiEvent.OpenShareSettings) },
            )
            SquareIconButton(
                onClick = onDismiss,
                imageVector = FenvoVanIcons.close,
                contentDescription = stringResource(Res.string.dialog_close),
            )
        }
        // Whether a tap on a reference goes to it or selects it for copying.
        FoundItemsTapActionBar(
            copyingOnClick = state.copyingOnClick,
            selectedCount = state.selectedIndexes.size,
            onCopyingOnClickChanged = { onEvent(CrossReferencesForVerseUiEvent.CopyingOnClickChanged(it)) },
            onCopyLongClick = { onEvent(CrossReferencesForVerseUiEvent.CopyCheckboxLongClick) },
            onShareClick = { onEvent(CrossReferencesForVerseUiEvent.ShareSelected) },
            onShareLongClick = { onEvent(CrossReferencesForVerseUiEvent.OpenShareSettings) },
        )
        // The field shows only state.filterText, so typed text appears after the caller puts the
        // changed value back into the state.
        OutlinedTextField(
            value = state.filterText,
            onValueChange = { onEvent(CrossReferencesForVerseUiEvent.FilterTextChanged(it)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = UiDimensions.spaceSm),
            placeholder = { Text(stringResource(Res.string.bible_window_control_button_find_in_text)) },
            singleLine = true,
        )
        // Present only while loading; progress is passed as a lambda and read when the bar draws.
        if (state.loading) {
            LinearProgressIndicator(
                progress = { state.progress },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
        ) {
            // Rows are created by count, and each index is handed to itemContent, which draws the
            // row for that position.
            items(state.items.size) { index ->
                with(itemContent) { invoke(index) }
            }
        }
    }
}

/** A click on a reference applies the window's click action to it. */
internal fun crossReferenceClickAction(
    onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
    index: Int,
    shortcutClickActionSet: Boolean?,
): () -> Unit = { onEvent(CrossReferencesForVerseUiEvent.ItemAction(index, shortcutClickActionSet)) }

/** A long click applies the other action than a click. */
internal fun crossReferenceLongClickAction(
    onEvent: (CrossReferencesForVerseUiEvent) -> Unit,
    index: Int,
    shortcutClickActionSet: Boolean?,
): () -> Unit = { onEvent(CrossReferencesForVerseUiEvent.ItemAction(index, shortcutClickActionSet?.not())) }
