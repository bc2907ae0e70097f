package ua.fenvovan.mp.feature.bible.window.markup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.content.BibleWordKey
import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent
import ua.fenvovan.mp.domain.bible.markup.BibleChapterMarkup
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupCoding
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupHighlightChanges
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse
import ua.fenvovan.mp.domain.profile.bible.BibleMarkupToolPreferences
import ua.fenvovan.mp.domain.profile.bible.actionmode.BibleActionModeSubmode
import ua.fenvovan.mp.feature.bible.rendering.getMarkupUnderlineTypeCount
import ua.fenvovan.mp.feature.bible.window.BibleWindowState
import ua.fenvovan.mp.feature.bible.window.BibleWindowStateStore
import ua.fenvovan.mp.feature.bible.window.BibleWindowUiEvent

/**
 * Markup layer of the per-window store: markup-tool preferences (highlight/underline color/type,
 * persistence request), forced erase, markup color-index resolution, and word-level highlighting/eraser
 * application. Owns [markupToolPreferences]; updates slices of [BibleWindowState] via
 * [BibleWindowStateStore.stateFlow].
 */
internal class BibleWindowMarkupController(
    private val store: BibleWindowStateStore,
    private val bibleMarkupRepository: BibleMarkupRepository,
    private val dispatcherProvider: DispatcherProvider,
) {
    private val scope: CoroutineScope = store.scope
    private val stateFlow: MutableStateFlow<BibleWindowState> = store.stateFlow

    // Cached markup-tool preferences (highlight/underline color/type) that the color-index
    // resolution reads without going back to the profile.
    internal var markupToolPreferences: BibleMarkupToolPreferences = BibleMarkupToolPreferences.DEFAULT

    internal fun syncMarkupToolPreferences(event: BibleWindowUiEvent.SyncMarkupToolPreferences) {
        // Syncing does not set pendingMarkupToolPersistence; only the pick handlers
        // request persistence.
        markupToolPreferences = event.preferences
        stateFlow.update {
            it.copy(
                wordHighlightingColorIndex = event.preferences.wordHighlightingColorIndex,
                underlineColorIndex = event.preferences.underlineColorIndex,
                underlineTypeIndex = event.preferences.underlineTypeIndex,
            )
        }
    }

    /** Clears the one-shot markup-tool-persistence request
     * (see [BibleWindowState.pendingMarkupToolPersistence]). */
    internal fun clearPendingMarkupToolPersistence() {
        stateFlow.update {
            it.copy(pendingMarkupToolPersistence = null)
        }
    }

    /** A highlight color was picked: remember it as the current highlight color and request that the
     * updated markup-tool preferences be persisted. */
    internal fun onHighlightColorSelected(colorIndex: Int) {
        // Out-of-range picks are clamped to the 0..98 color range, e.g. 120 becomes 98 and -3
        // becomes 0.
        val clampedIndex = colorIndex.coerceIn(0, 98)
        val updatedPreferences = markupToolPreferences.copy(wordHighlightingColorIndex = clampedIndex)
        // The cache is updated before the state so a following color-index resolution already uses
        // the new pick.
        markupToolPreferences = updatedPreferences
        stateFlow.update {
            it.copy(
                wordHighlightingColorIndex = clampedIndex,
                pendingMarkupToolPersistence = updatedPreferences,
            )
        }
    }

    /** An underline color was picked: mirror of [onHighlightColorSelected] for the underline color. */
    internal fun onUnderlineColorSelected(colorIndex: Int) {
        val clampedIndex = colorIndex.coerceIn(0, 98)
        val updatedPreferences = markupToolPreferences.copy(underlineColorIndex = clampedIndex)
        markupToolPreferences = updatedPreferences
        stateFlow.update {
            it.copy(
                underlineColorIndex = clampedIndex,
                pendingMarkupToolPersistence = updatedPreferences,
            )
        }
    }

    /** An underline type was picked (0..[markupUnderlineTypeCount]-1): remember it as the current
     * underline type and request that the updated markup-tool preferences be persisted. */
    internal fun onUnderlineTypeSelected(typeIndex: Int) {
        // Clamped to the available underline types, e.g. with markupUnderlineTypeCount of 4 the
        // range is 0..3.
        val clampedIndex = typeIndex.coerceIn(0, getMarkupUnderlineTypeCount() - 1)
        val updatedPreferences = markupToolPreferences.copy(underlineTypeIndex = clampedIndex)
        markupToolPreferences = updatedPreferences
        stateFlow.update {
            it.copy(
                underlineTypeIndex = clampedIndex,
                pendingMarkupToolPersistence = updatedPreferences,
            )
        }
    }

    /** Toggles the forced-erase flag (see [BibleWindowState.markupForcedEraseActive]). */
    internal fun toggleMarkupForcedErase() {
        stateFlow.update { it.copy(markupForcedEraseActive = !it.markupForcedEraseActive) }
    }

    /** The color-index applied for [submode]: the current highlight color for
     * [BibleActionModeSubmode.HIGHLIGHT], the current underline color + type for
     * [BibleActionModeSubmode.UNDERLINE], and -1 (remove) for every other submode and whenever
     * forced erase is active. Composed via [BibleMarkupCoding.encodeColorIndexValue]. */
    internal fun markupColorIndexValueFor(submode: BibleActionModeSubmode): Int {
        // Forced erase is checked before the submode, so while it is active every submode,
        // HIGHLIGHT and UNDERLINE included, yields -1 and words are erased.
        if (stateFlow.value.markupForcedEraseActive) return -1
        return when (submode) {
            BibleActionModeSubmode.HIGHLIGHT -> highlightColorIndexValue()
            BibleActionModeSubmode.UNDERLINE -> underlineColorIndexValue()
            else -> -1
        }
    }

    /** Encoded color-index for a plain highlight with the current highlight color (type 0). */
    private fun highlightColorIndexValue(): Int = BibleMarkupCoding.encodeColorIndexValue(
        underlineTypeIndexPlusOne = 0,
        colorIndex = markupToolPreferences.wordHighlightingColorIndex.coerceIn(0, 98),
    )

    /** Encoded color-index for an underline with the current underline color and type
     * (type = stored underline type index + 1). */
    private fun underlineColorIndexValue(): Int {
        // Clamped again here because syncMarkupToolPreferences stores incoming preferences without
        // clamping; only the pick handlers clamp.
        val colorIndex = markupToolPreferences.underlineColorIndex.coerceIn(0, 98)
        val typeIndex = markupToolPreferences.underlineTypeIndex.coerceIn(0, getMarkupUnderlineTypeCount() - 1)
        // The stored underline type is shifted by one because type 0 is what the highlight
        // encoding uses; stored underline type 0 is encoded as type 1, so an underline never
        // encodes the same as a highlight of the same color.
        return BibleMarkupCoding.encodeColorIndexValue(colorIndex = colorIndex, underlineTypeIndexPlusOne = typeIndex + 1)
    }

    /** The verse's words that are individual selection targets in [BibleWindowState.chapterContents].
     * Empty when the verse has no number or its chapter has no content loaded. */
    internal fun selectableWordKeysInVerse(state: BibleWindowState, verseKey: BibleChapterVerse): List<BibleWordKey> {
        // A verse without a number has no selectable words.
        val verseNumber = verseKey.verseNumber ?: return emptyList()
        val blocks = BibleChapterContent.blocksFor(state.chapterContents, verseKey.chapterNumber) ?: return emptyList()
        return blocks.asSequence()
            .flatMap { it.words.asSequence() }
            .filter { it.verseNumber == verseNumber && it.isIndividualWordSelectionTarget }
            .map {
                BibleWordKey(
                    chapterNumber = verseKey.chapterNumber,
                    verseNumber = verseNumber,
                    wordNumber = it.wordNumber,
                )
            }
            .toList()
    }

    /** The selectable words of all [verseKeys], in order. */
    internal fun selectableWordKeysInVerses(state: BibleWindowState, verseKeys: List<BibleChapterVerse>): List<BibleWordKey> =
        verseKeys.flatMap { selectableWordKeysInVerse(state, it) }

    /** Erases the markup of [wordKeys] — [applyMarkupToWords] with the remove color-index (-1). */
    internal fun applyEraseToWords(wordKeys: List<BibleWordKey>, isToggling: Boolean) =
        applyMarkupToWords(wordKeys, isToggling, -1)

    /** Applies [requestedColorIndexValue] to the words with a positive word number: each word's change
     * (upsert or removal) is resolved by [BibleMarkupHighlightChanges.resolveChange], the loaded
     * chapter markup of the affected chapters is updated, and the changes are persisted on the IO
     * dispatcher. Does nothing without a module or without any resulting change. */
    internal fun applyMarkupToWords(wordKeys: List<BibleWordKey>, isToggling: Boolean, requestedColorIndexValue: Int) {
        // Only positive word numbers are applied; keys with word number 0 or below are dropped,
        // and an all-dropped list does nothing.
        val keys = wordKeys.filter { it.wordNumber > 0 }
        if (keys.isEmpty()) return
        val current = stateFlow.value
        // A blank module abbreviation means there is no module to persist to, so nothing is
        // applied.
        if (current.moduleAbbreviation.isBlank()) return
        val bookNumber = current.currentReference.bookNumber
        val upserts = mutableMapOf<BibleWordKey, Int>()
        val removals = mutableSetOf<BibleWordKey>()
        val chaptersToUpdate = mutableSetOf<Int>()
        // Every word is resolved against the same snapshot, so a duplicated key resolves
        // identically both times and the map and set collapse it into one change.
        keys.forEach { wordKey ->
            val chapterMarkup = current.chapterMarkup[wordKey.chapterNumber] ?: BibleChapterMarkup.EMPTY
            val change = BibleMarkupHighlightChanges.resolveChange(
                currentColorIndexValue = chapterMarkup.highlights[wordKey]?.colorIndexValue,
                requestedColorIndexValue = requestedColorIndexValue,
                isToggling = isToggling,
            ) ?: return@forEach
            chaptersToUpdate.add(wordKey.chapterNumber)
            if (change.remove) {
                removals.add(wordKey)
            } else {
                change.upsertColorIndexValue?.let { upserts[wordKey] = it }
            }
        }
        // When every resolution returned null, neither the state nor the repository is touched.
        if (upserts.isEmpty() && removals.isEmpty()) return
        // The update rebuilds from the latest state `it`, not the snapshot, so markup of chapters
        // not in chaptersToUpdate is carried over unchanged.
        stateFlow.update {
            val updatedChapterMarkup = it.chapterMarkup.toMutableMap().apply {
                // Each chapter receives only the upserts and removals whose key belongs to it.
                chaptersToUpdate.forEach { chapterNumber ->
                    this[chapterNumber] = BibleMarkupHighlightChanges.applyToChapterMarkup(
                        markup = get(chapterNumber) ?: BibleChapterMarkup.EMPTY,
                        upserts = upserts.filterKeys { wordKey -> wordKey.chapterNumber == chapterNumber },
                        removals = removals.filter { wordKey -> wordKey.chapterNumber == chapterNumber }.toSet(),
                    )
                }
            }
            it.copy(chapterMarkup = updatedChapterMarkup)
        }
        // The module and the book (captured above) are taken from the snapshot before launching,
        // so the write targets the ones the changes were resolved against even if the state moves
        // on.
        val moduleAbbreviation = current.moduleAbbreviation
        // In-memory markup is updated first so the window shows the change at once; persistence
        // runs afterwards on the IO dispatcher.
        scope.launch(dispatcherProvider.io) {
            bibleMarkupRepository.applyHighlightChanges(
                moduleAbbreviation = moduleAbbreviation,
                bookNumber = bookNumber,
                upserts = upserts,
                removals = removals,
            )
        }
    }

}
