/*
 * Compose building blocks for a Bible search screen: a row with the book-set chip and a settings
 * button, a lazy list of found verses, a tap/long-press/double-tap gesture modifier for result
 * rows, and the parts of a small toast. User actions leave through callbacks: onEvent carries
 * BibleSearchUiEvent values built from BibleSearchState, and onItemClick carries an index plus two
 * flags. Several private functions only forward their parameters, in the same order, to
 * BibleSearchScreen, ResultsPane, ResultRow and FoundCountCopyToast.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.control.SquareIconButton
import ua.fenvovan.mp.common.ui.icon.FenvoVanIcons
import ua.fenvovan.mp.common.ui.style.InterfaceStyleColors
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.feature.bookset.BookSetSelectionChip
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_action_mode_action_verse_in_different_translations
import ua.fenvovan.mp.shared.generated.resources.bible_search_settings_cd
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * Both the chip and the settings button use the same enabled value, so neither the book set nor
 * the settings can change while a search is running.
 */
@Composable
internal fun bookSetRow(
    state: BibleSearchState,
    currentBookNumber: Int?,
    onEvent: (BibleSearchUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = UiDimensions.spaceSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val bookSetCustoms = state.profilePrefs.bookSets.customBookSets
        BookSetSelectionChip(
            selection = state.searchBookSet,
            customBookSets = bookSetCustoms,
            currentBookNumber = currentBookNumber,
            books = state.bookInfos,
            onOpenSelector = { onEvent(BibleSearchUiEvent.OpenBookSetSelector) },
            onOpenIndividualBooks = { onEvent(BibleSearchUiEvent.OpenIndividualBooks) },
            modifier = Modifier.weight(1f),
            enabled = !state.searchInProgress,
        )
        // The icon changes to the alert variant whenever the search settings carry non-default
        // filtering, so the user can see from the row that results are filtered.
        SquareIconButton(
            onClick = { onEvent(BibleSearchUiEvent.OpenSettings) },
            enabled = !state.searchInProgress,
            imageVector = if (state.searchSettings.hasNonDefaultFilteringSettings()) {
                FenvoVanIcons.menuSettingsAlert
            } else {
                FenvoVanIcons.menuSettings
            },
            contentDescription = stringResource(Res.string.bible_search_settings_cd),
            tint = colors.foreground,
        )
    }
}

/**
 * Adds nothing to the row when there is no selection, so the other-translations button is shown
 * only while at least one result is selected.
 */
@Composable
internal fun RowScope.searchTaskControls(
    hasSelection: Boolean,
    onEvent: (BibleSearchUiEvent) -> Unit,
    colors: InterfaceStyleColors,
) {
    if (hasSelection) {
        SquareIconButton(
            onClick = { onEvent(BibleSearchUiEvent.OpenOtherTranslations) },
            imageVector = FenvoVanIcons.bible,
            contentDescription = stringResource(Res.string.bible_action_mode_action_verse_in_different_translations),
            tint = colors.foreground,
        )
    }
}

/**
 * Arguments are passed by position, so this parameter list must stay in the same order as
 * BibleSearchScreen's.
 */
@Composable
private fun bibleSearchScreenRestart(
  hostSize: IntSize,
  state: BibleSearchState,
  windowCurrentModuleAbbreviation: String,
  currentBookNumber: Int?,
  referencesCopiedToast: String?,
  onReferencesCopiedToastDismiss: () -> Unit,
  onEvent: (BibleSearchUiEvent) -> Unit,
  onOpenHelp: () -> Unit,
  onDismiss: () -> Unit,
) {
  BibleSearchScreen(
    hostSize,
    state,
    windowCurrentModuleAbbreviation,
    currentBookNumber,
    referencesCopiedToast,
    onReferencesCopiedToastDismiss,
    onEvent,
    onOpenHelp,
    onDismiss,
  )
}

private fun resultsPaneVerseKey(
  index: Int,
  verse: BibleSearchDisplayedVerse,
): Any {
  // Keys must be unique within the list, because Compose lazy lists reject duplicate keys. The
  // same verse may appear twice in one module, so the index is part of the key. Example:
  // index 2, module "ABC", book 40, chapter 5, verse 3 gives "2:ABC:40:5:3".
  return "$index:${verse.moduleAbbreviation}:${verse.bookNumber}:${verse.chapter}:${verse.verse}"
}

/**
 * copyingOnClick has three states: null, false and true. Selection counts as active when it is
 * non-null or when any index is selected. Double-tap navigation is enabled only when it is not
 * true and the verse's module equals currentModuleAbbreviation. Example: with copyingOnClick true,
 * a tap on row 4 sends (4, true, false) and a long press sends (4, false, false). With null, those
 * become (4, false, false) and (4, true, false).
 */
internal fun LazyListScope.resultsPaneItems(
  verses: List<BibleSearchDisplayedVerse>,
  selectedIndexes: Set<Int>,
  copyingOnClick: Boolean?,
  currentModuleAbbreviation: String?,
  onItemClick: (Int, Boolean, Boolean) -> Unit,
) {
  // Each row's key comes from resultsPaneVerseKey, so remembered row state follows the
  // index-and-verse key rather than only the position.
  itemsIndexed(
    items = verses,
    key = { index, verse ->
        resultsPaneVerseKey(index, verse)
      },
  ) { index, verse ->
    ResultRow(
      verse = verse,
      selected = index in selectedIndexes,
      selectionActive = copyingOnClick != null || selectedIndexes.isNotEmpty(),
      enableDoubleTapGo = copyingOnClick != true && verse.moduleAbbreviation == currentModuleAbbreviation,
      // A tap copies or selects in copying-on-click mode and goes to the verse otherwise; a long
      // press takes the other action, and a double tap goes to the verse in the current module.
      onClick = { onItemClick(index, copyingOnClick == true, false) },
      onLongClick = { onItemClick(index, copyingOnClick != true, false) },
      onDoubleTapGo = { onItemClick(index, false, true) },
    )
  }
}

/**
 * Positional forwarding: the order must match ResultsPane's parameters.
 */
@Composable
private fun resultsPaneRestart(
  modifier: Modifier,
  verses: List<BibleSearchDisplayedVerse>,
  searchInProgress: Boolean,
  hasCompletedSearch: Boolean,
  searchFailureMessage: String?,
  copyingOnClick: Boolean?,
  selectedIndexes: Set<Int>,
  currentModuleAbbreviation: String,
  initialScrollIndex: Int,
  onScrollIndexChanged: (Int) -> Unit,
  onItemClick: (Int, Boolean, Boolean) -> Unit,
) {
  ResultsPane(
    modifier,
    verses,
    searchInProgress,
    hasCompletedSearch,
    searchFailureMessage,
    copyingOnClick,
    selectedIndexes,
    currentModuleAbbreviation,
    initialScrollIndex,
    onScrollIndexChanged,
    onItemClick,
  )
}

/**
 * Positional forwarding: the order must match ResultRow's parameters.
 */
@Composable
private fun resultRowRestart(
  verse: BibleSearchDisplayedVerse,
  selected: Boolean,
  selectionActive: Boolean,
  enableDoubleTapGo: Boolean,
  onClick: () -> Unit,
  onLongClick: () -> Unit,
  onDoubleTapGo: () -> Unit,
) {
  ResultRow(verse, selected, selectionActive, enableDoubleTapGo, onClick, onLongClick, onDoubleTapGo)
}

/**
 * Handles all three gestures in one detectTapGestures call. Because onDoubleTap is set, Compose
 * delays onTap until the double-tap timeout has passed, so a single tap fires slightly later than
 * a plain click would.
 */
@Composable
private fun Modifier.searchResultGesturesModifier(
  onTap: () -> Unit,
  onLongPress: () -> Unit,
  onDoubleTap: () -> Unit,
): Modifier {
  // pointerInput(Unit) is never restarted, so the gesture lambdas read these states to reach the
  // latest callbacks instead of the ones captured in the first composition.
  val onTapState = rememberUpdatedState(onTap)
  val onLongPressState = rememberUpdatedState(onLongPress)
  val onDoubleTapState = rememberUpdatedState(onDoubleTap)
  // Remembered so that the indication and the press events below share one source across
  // recompositions.
  val interactionSource = remember {
    MutableInteractionSource()
  }
  // The indication draws the pressed look from interactionSource, which is fed only by the onPress
  // handler below.
  return this.indication(interactionSource = interactionSource, indication = LocalIndication.current)
    .pointerInput(Unit) {
      detectTapGestures(
        onDoubleTap = { onDoubleTapState.value() },
        onLongPress = { onLongPressState.value() },
        onPress = { offset ->
          // Feed presses to the indication so the row shows its pressed state
          val press = PressInteraction.Press(offset)
          interactionSource.emit(press)
          if (tryAwaitRelease()) {
            // tryAwaitRelease returned true, so the pointer was lifted normally and the press ends
            // with a Release.
            interactionSource.emit(PressInteraction.Release(press))
          } else {
            // The gesture was cancelled, for example by scrolling. Emitting Cancel clears the
            // pressed look so the row does not stay highlighted.
            interactionSource.emit(PressInteraction.Cancel(press))
          }
        },
        onTap = { onTapState.value() },
      )
    }
}

/**
 * Text inside the toast, drawn in the inverse on-surface colour and cut to three lines with an
 * ellipsis so a long message cannot grow the toast without limit.
 */
@Composable
private fun foundCountCopyToastText(
  colors: InterfaceStyleColors,
  message: String,
) {
  Text(
    modifier = Modifier.padding(
      horizontal = 8.dp,
      vertical = 4.dp
    ),
    text = message,
    color = colors.inverseOnSurface,
    maxLines = 3,
    overflow = TextOverflow.Ellipsis,
    style = MaterialTheme.typography.bodySmall
  )
}

@Composable
private fun foundCountCopyToastSurface(
  colors: InterfaceStyleColors,
  message: String,
) {
  // Inverse surface colour with a 4 dp shadow makes the toast stand out against the normal screen
  // background.
  Surface(
    color = colors.inverseSurface,
    shadowElevation = 4.dp
  ) {
    foundCountCopyToastText(colors, message)
  }
}

/**
 * Forwards the references text and the anchor rectangle to FoundCountCopyToast.
 */
@Composable
private fun foundCountCopyToastRestart(
  references: String,
  anchorBounds: IntRect,
) {
  FoundCountCopyToast(references, anchorBounds)
}
