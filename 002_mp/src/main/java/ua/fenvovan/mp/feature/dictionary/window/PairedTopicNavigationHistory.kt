/*
 * Keeps a browser-style back and forward history of dictionary topic pairs, with a cursor that
 * marks the current entry. It is rebuilt from a saved snapshot, and snapshot() produces one for
 * saving again. pushPair drops any entries ahead of the cursor before appending, while the replace
 * and update methods edit the entry at the cursor in place. Topics and module abbreviations are
 * trimmed before they are stored. Back and forward moves on the Strong face skip entries that have
 * a blank Strong topic.
 */
package ua.fenvovan.mp.feature.dictionary.window

import ua.fenvovan.mp.domain.dictionary.DictionaryTopicPair
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

internal class PairedTopicNavigationHistory(
    initial: SavedPairedTopicNavigationHistory = SavedPairedTopicNavigationHistory.EMPTY,
) {
    private val items: MutableList<DictionaryTopicPair> = initial.items.toMutableList()

    /**
     * -1 means there is no current entry. A saved index past the end is clamped: a saved index of
     * 7 with 3 items becomes 2.
     */
    private var currentIndex: Int = when {
        items.isEmpty() -> -1
        initial.currentIndex < 0 -> -1
        else -> initial.currentIndex.coerceIn(0, items.lastIndex)
    }

    /**
     * toList copies the list, so later pushes and edits do not change a snapshot already taken.
     */
    fun snapshot(): SavedPairedTopicNavigationHistory =
        SavedPairedTopicNavigationHistory(
            currentIndex = currentIndex,
            items = items.toList(),
        )

    fun isEmpty(): Boolean = items.isEmpty()

    /**
     * When the cursor is -1, this returns a default pair instead of throwing.
     */
    fun currentPair(): DictionaryTopicPair =
        items.getOrNull(currentIndex) ?: DictionaryTopicPair()

    fun historyPopupLabels(strongFace: Boolean): List<String> =
        items.map { item -> item.historyPopupLabel(strongFace) }

    /**
     * This jump ignores the Strong-face skipping rule. An out-of-range index returns false and
     * leaves the cursor unchanged.
     */
    fun navigateToItemIndex(index: Int): Boolean {
        if (index !in items.indices) {
            return false
        }
        currentIndex = index
        return true
    }

    /**
     * Afterwards the history holds exactly one entry, the trimmed current pair, and the cursor
     * points at it.
     */
    fun clear(currentPair: DictionaryTopicPair) {
        items.clear()
        items += DictionaryTopicPair(
            wordTopic = currentPair.wordTopic.trim(),
            strongTopic = currentPair.strongTopic.trim(),
            wordModuleAbbreviation = currentPair.wordModuleAbbreviation.trim(),
            strongModuleAbbreviation = currentPair.strongModuleAbbreviation.trim(),
        )
        currentIndex = 0
    }

    /**
     * Both checks use the same search as navigate, so they report exactly whether navigate would
     * succeed.
     */
    fun isNavigationBackPossible(strongFace: Boolean): Boolean =
        navigateTargetIndex(direction = -1, strongFace = strongFace) != null

    fun isNavigationForwardPossible(strongFace: Boolean): Boolean =
        navigateTargetIndex(direction = 1, strongFace = strongFace) != null

    fun pushPair(pair: DictionaryTopicPair) {
        val normalizedWord = pair.wordTopic.trim()
        val normalizedStrong = pair.strongTopic.trim()
        val normalizedWordModule = pair.wordModuleAbbreviation.trim()
        val normalizedStrongModule = pair.strongModuleAbbreviation.trim()
        // Pushing the same trimmed topics as the current entry updates that entry instead of
        // adding a duplicate. A blank module keeps the stored one.
        if (currentIndex in items.indices &&
            items[currentIndex].wordTopic == normalizedWord &&
            items[currentIndex].strongTopic == normalizedStrong
        ) {
            val existing = items[currentIndex]
            items[currentIndex] = DictionaryTopicPair(
                wordTopic = normalizedWord,
                strongTopic = normalizedStrong,
                wordModuleAbbreviation = normalizedWordModule.ifBlank { existing.wordModuleAbbreviation },
                strongModuleAbbreviation = normalizedStrongModule.ifBlank { existing.strongModuleAbbreviation },
            )
            return
        }
        // Forward entries are discarded: with A, B, C and the cursor at 0, pushing D leaves A, D.
        // This does not run when the cursor is on the last entry or is -1.
        if (currentIndex in 0 until items.lastIndex) {
            items.subList(currentIndex + 1, items.size).clear()
        }
        items += DictionaryTopicPair(
            wordTopic = normalizedWord,
            strongTopic = normalizedStrong,
            wordModuleAbbreviation = normalizedWordModule,
            strongModuleAbbreviation = normalizedStrongModule,
        )
        currentIndex = items.lastIndex
    }

    fun navigate(direction: Int, strongFace: Boolean): Boolean {
        val target = navigateTargetIndex(direction, strongFace) ?: return false
        currentIndex = target
        return true
    }

    /**
     * Without a valid cursor, the update is silently ignored.
     */
    fun updateCurrentModule(strongFace: Boolean, moduleAbbreviation: String) {
        if (currentIndex !in items.indices) {
            return
        }
        items[currentIndex] = items[currentIndex].withModuleAbbreviation(
            strongFace = strongFace,
            moduleAbbreviation = moduleAbbreviation,
        )
    }

    fun replaceCurrentPair(pair: DictionaryTopicPair) {
        val normalizedWord = pair.wordTopic.trim()
        val normalizedStrong = pair.strongTopic.trim()
        val normalizedWordModule = pair.wordModuleAbbreviation.trim()
        val normalizedStrongModule = pair.strongModuleAbbreviation.trim()
        // A blank incoming module keeps the module already stored. With no valid cursor, the pair
        // is appended through pushPair instead.
        if (currentIndex in items.indices) {
            val existing = items[currentIndex]
            items[currentIndex] = DictionaryTopicPair(
                wordTopic = normalizedWord,
                strongTopic = normalizedStrong,
                wordModuleAbbreviation = normalizedWordModule.ifBlank { existing.wordModuleAbbreviation },
                strongModuleAbbreviation = normalizedStrongModule.ifBlank { existing.strongModuleAbbreviation },
            )
            return
        }
        pushPair(pair)
    }

    fun updateCurrentWordTopic(wordTopic: String, wordModuleAbbreviation: String = "") {
        if (currentIndex !in items.indices) {
            return
        }
        val normalizedWordTopic = wordTopic.trim()
        val normalizedWordModule = wordModuleAbbreviation.trim()
        val existing = items[currentIndex]
        // The call is a no-op when the topic is unchanged and the module is either empty or the
        // same as the stored one.
        if (existing.wordTopic == normalizedWordTopic &&
            (normalizedWordModule.isEmpty() || existing.wordModuleAbbreviation == normalizedWordModule)
        ) {
            return
        }
        val resolvedWordModule = normalizedWordModule.ifBlank { existing.wordModuleAbbreviation }
        items[currentIndex] = existing.copy(
            wordTopic = normalizedWordTopic,
            wordModuleAbbreviation = resolvedWordModule,
        )
    }

    // On the Strong face, entries without a Strong topic are skipped.
    private fun navigateTargetIndex(direction: Int, strongFace: Boolean): Int? {
        // The search steps from the cursor by direction until it reaches an acceptable entry or
        // leaves the list. For example, with Strong topics "x", "", "y" and the cursor at 2, going
        // back on the Strong face skips index 1 and returns 0.
        if (currentIndex < 0 || items.isEmpty()) {
            return null
        }
        var targetIndex = currentIndex + direction
        while (targetIndex in items.indices) {
            val candidate = items[targetIndex]
            if (!strongFace || candidate.strongTopic.isNotBlank()) {
                return targetIndex
            }
            targetIndex += direction
        }
        return null
    }
}
