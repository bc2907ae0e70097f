package ua.fenvovan.mp.feature.bible.position

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import ua.fenvovan.mp.common.ui.style.UiDimensions
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_chapters
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_loading_verses
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_chapters
import ua.fenvovan.mp.shared.generated.resources.bible_position_selection_no_verses

// Browse page that lays out the chapter or verse number picker in a column.
@Composable
private fun BrowseNumberSelectionPage(
    modifier: Modifier,
    browseStep: BrowseStep,
    showVerseCountsWhenSelectingChapter: Boolean,
    showButtonsBackground: Boolean,
    fitAllButtonsWithoutScrolling: Boolean,
    selectedChapterNumber: Int?,
    selectedVerseNumber: Int?,
    chapterNumbers: List<Int>,
    chaptersLoading: Boolean,
    verseMaximumsByChapter: Map<Int, Int>,
    verseNumbers: List<Int>,
    versesLoading: Boolean,
    onSelectChapter: (Int) -> Unit,
    onGoToChapter: (Int) -> Unit,
    onSelectVerse: (Int) -> Unit
) {
    // Each picker branch gets weight(1f), so it takes the height left in this padded, full-width
    // column.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(positionSelectionBodyPadding()),
        verticalArrangement = Arrangement.spacedBy(UiDimensions.dialogSectionSpacing),
        horizontalAlignment = Alignment.Start
    ) {
        // Verses are shown only past the chapter step and once a chapter is chosen.
        if (browseStep != BrowseStep.CHAPTERS && selectedChapterNumber != null) {
            // Both selecting and going to a verse call onSelectVerse, so either action on a verse
            // has the same effect.
            NumberSelectionContent(
                modifier = Modifier.weight(1f),
                numbers = verseNumbers,
                loading = versesLoading,
                loadingText = stringResource(Res.string.bible_position_selection_loading_verses),
                emptyText = stringResource(Res.string.bible_position_selection_no_verses),
                selectedNumber = selectedVerseNumber,
                fitAllButtonsWithoutScrolling = fitAllButtonsWithoutScrolling,
                showButtonsBackground = showButtonsBackground,
                onSelectedChange = onSelectVerse,
                onGoToNumber = onSelectVerse
            )
        } else {
            // Also reached past the chapter step when no chapter is chosen, so the chapter picker
            // stays up. Verse counts are passed only when the flag is on; otherwise an empty map.
            // Picking a number only selects it (onSelectChapter), while going to it uses
            // onGoToChapter.
            NumberSelectionContent(
                modifier = Modifier.weight(1f),
                numbers = chapterNumbers,
                loading = chaptersLoading,
                loadingText = stringResource(Res.string.bible_position_selection_loading_chapters),
                emptyText = stringResource(Res.string.bible_position_selection_no_chapters),
                selectedNumber = selectedChapterNumber,
                chapterVerseCountsByChapterNumber = verseMaximumsByChapter.takeIf { showVerseCountsWhenSelectingChapter } ?: emptyMap(),
                showVerseCounts = showVerseCountsWhenSelectingChapter,
                fitAllButtonsWithoutScrolling = fitAllButtonsWithoutScrolling,
                showButtonsBackground = showButtonsBackground,
                onSelectedChange = onSelectChapter,
                onGoToNumber = onGoToChapter
            )
        }
    }
}
