/*
 * Builds the Strong-number entry history list and keeps the saved list of recently entered
 * numbers. collect puts saved entries first, then numbers from each navigation history, walked
 * backward from its current index. One shared seen set drops any repeat, so each number appears
 * once, at its earliest position. remembering moves newly parsed numbers to the front and caps the
 * list at MAX_SAVED_ENTRIES.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.bible.strong.DefaultStrongNumberReplacementProvider
import ua.fenvovan.mp.domain.bible.strong.StrongNumberUsageQuery
import ua.fenvovan.mp.domain.profile.dictionary.SavedPairedTopicNavigationHistory

object StrongNumberEntryHistory {

    private val replacementProvider = DefaultStrongNumberReplacementProvider()
    const val MAX_SAVED_ENTRIES = 50

    fun collect(
        histories: List<SavedPairedTopicNavigationHistory>,
        savedEntries: List<String> = emptyList(),
    ): List<StrongNumberEntryHistoryItem> {
        val seen = mutableSetOf<String>()
        val result = mutableListOf<StrongNumberEntryHistoryItem>()

        for (numberText in savedEntries) {
            if (seen.add(numberText)) {
                result += itemFor(numberText)
            }
        }

        histories.forEach { history ->
            for (index in history.currentIndex downTo 0) {
                val topics = history.items.getOrNull(index)?.strongTopic.orEmpty()
                for (numberText in StrongNumberUsageQuery.parseTopics(topics)) {
                    if (seen.add(numberText)) {
                        result += itemFor(numberText)
                    }
                }
            }
        }

        return result
    }

    fun itemFor(strongNumber: String): StrongNumberEntryHistoryItem =
        StrongNumberEntryHistoryItem(
            strongNumber = strongNumber,
            info = infoLabel(strongNumber),
        )

    fun remembering(savedEntries: List<String>, topics: String): List<String> {
        val parsed = StrongNumberUsageQuery.parseTopics(topics)
        // When nothing parses, the saved list comes back unchanged.
        if (parsed.isEmpty()) return savedEntries

        // Example: saved [A, B, C] with topics parsing to [B, D] gives [B, D, A, C]; distinct also
        // removes repeats within the parsed numbers.
        return buildList {
            addAll(parsed)
            addAll(savedEntries.filterNot { it in parsed })
        }
            .distinct()
            .take(MAX_SAVED_ENTRIES)
    }

    // Empty when the replacement merely repeats the number, with or without its letter prefix.
    private fun infoLabel(numberText: String): String {
        val replacement = replacementProvider.getReplacement(numberText, false)
        val digitsOnly = numberText.dropWhile { !it.isDigit() }
        return when {
            replacement.equals(numberText, ignoreCase = true) -> ""
            replacement.equals(digitsOnly, ignoreCase = true) -> ""
            else -> replacement
        }
    }
}
