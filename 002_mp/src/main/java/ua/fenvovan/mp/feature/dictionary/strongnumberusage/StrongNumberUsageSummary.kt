/*
 * Counts how often each word form occurs under each topic and renders those counts as an HTML
 * fragment. The nested map is topic → word key → word info, and the word key is the result of
 * `wordWithMorphology()`. `accumulate` fills a map made by `emptySummary`. `buildBodyHtml` walks
 * the topics in sorted key order and writes one header per topic with its total count, then that
 * topic's words in the order chosen by `sortedEntries`. Topic links carry `href='S:<topic>'` and
 * word links carry `href='W:<word key>'`.
 */
package ua.fenvovan.mp.feature.dictionary.strongnumberusage

import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlCssClassNames

object StrongNumberUsageSummary {
    const val HYPERLINK_PREFIX_STRONG = "S"
    const val HYPERLINK_PREFIX_WORD = "W"

    fun buildBodyHtml(
        summary: StrongNumberUsageSummaryData,
        activeFilterItem: String? = null,
        foundTextColorCss: String,
        ancillaryTextColorCss: String,
        sortAlphabetically: Boolean = false,
        morphologyFirst: Boolean = false,
        summaryInColumn: Boolean = false,
        isSummaryRightToLeft: (strongTopic: String) -> Boolean = { false },
    ): String {
        val listClass = ModuleHtmlCssClassNames.classAttribute("list")
        // The filter counts as active only when it is non-null and non-empty. In that case the
        // topic header becomes a clickable `S:` link instead of plain coloured bold text.
        val filterActive = activeFilterItem.isNullOrEmpty().not()
        val body = StringBuilder()
        for (strongTopic in summary.keys.sorted()) {
            val words = summary[strongTopic] ?: continue
            // The separator goes only between topic groups. The body is still empty before the
            // first group, so nothing is appended there.
            if (body.isNotEmpty()) {
                body.append("</p>")
            }
            // The header total is the sum of the word counts, so words counted 3 and 2 give "(5)".
            val totalOccurrences = words.values.sumOf { it.occurrenceCount }
            val totalInfo =
                "<font color='$ancillaryTextColorCss' dir='ltr'><small>(${totalOccurrences})</small></font>"
            if (filterActive) {
                body.append("<b><a${listClass}href='$HYPERLINK_PREFIX_STRONG:$strongTopic'>$strongTopic</a></b> $totalInfo")
            } else {
                body.append("<font color='$foundTextColorCss' dir='ltr'><b>$strongTopic</b></font> $totalInfo")
            }
            val rightToLeft = isSummaryRightToLeft(strongTopic)
            // For right-to-left topics, the word list is wrapped in a right-aligned div, which is
            // closed after the loop. Other topics get only a line break.
            body.append(if (rightToLeft) "<div align='right' dir='rtl'>" else "<br/>")
            val bodyBuilder = StringBuilder()
            for (entry in sortedEntries(words, sortAlphabetically, morphologyFirst)) {
                val wordInfo = entry.value
                // In column mode, each word after the first starts on a new line, and every word
                // is indented by two non-breaking spaces.
                if (summaryInColumn) {
                    if (bodyBuilder.isNotEmpty()) {
                        bodyBuilder.append("<br/>")
                    }
                    bodyBuilder.append("&nbsp;&nbsp;")
                }
                var wordFormatted: String
                var wordFormattedWithColor: String
                val morphologyCode = wordInfo.morphologyCode
                // A morphology code is shown as a superscript, before or after the word. The
                // coloured variant is used only inside links; the highlighted word uses the plain
                // variant.
                if (!morphologyCode.isNullOrEmpty()) {
                    val morphology = "<small><sup dir='ltr'>$morphologyCode</sup></small>"
                    val morphologyWithColor = "<small><sup dir='ltr'><font color='$ancillaryTextColorCss'>$morphologyCode</font></sup></small>"
                    if (morphologyFirst) {
                        wordFormatted = "$morphology ${wordInfo.word}"
                        wordFormattedWithColor = "$morphologyWithColor ${wordInfo.word}"
                    } else {
                        wordFormatted = "${wordInfo.word} $morphology"
                        wordFormattedWithColor = "${wordInfo.word} $morphologyWithColor"
                    }
                } else {
                    wordFormatted = wordInfo.word
                    wordFormattedWithColor = wordInfo.word
                }
                val countInfo = "&nbsp;<small dir='ltr'><small>(${wordInfo.occurrenceCount})</small></small>&nbsp;&nbsp; "
                // The entry whose key equals the active filter is shown in bold and the found
                // colour, with no link. Every other entry becomes a `W:` link to its own key.
                if (activeFilterItem == entry.key) {
                    bodyBuilder.append("<font color='$foundTextColorCss'><b>$wordFormatted</b></font>$countInfo")
                } else {
                    bodyBuilder.append("<a${listClass}href='$HYPERLINK_PREFIX_WORD:${entry.key}'>$wordFormattedWithColor</a>$countInfo")
                }
            }
            if (rightToLeft) {
                bodyBuilder.append("</div>")
            }
            val bodyHtml = bodyBuilder.toString()
            body.append(bodyHtml)
        }
        return "<div${listClass}>$body</div>"
    }

    /**
     * Each call returns a new, separate mutable map.
     */
    fun emptySummary(): StrongNumberUsageSummaryData = mutableMapOf()

    fun accumulate(
        summary: StrongNumberUsageSummaryData,
        strongTopic: String,
        wordInfo: StrongNumberUsageWordInfo,
    ) {
        // The first time a topic appears, its inner map is created here.
        val words = summary.getOrPut(strongTopic) { mutableMapOf() }
        val wordEntryKey = wordInfo.wordWithMorphology()
        val wordEntry = words[wordEntryKey]
        // On the first sighting of a key, a copy of the word info is stored with its count forced
        // to 1. Later sightings increment that stored copy in place, so three calls with the same
        // word and morphology leave a count of 3.
        if (wordEntry == null) {
            words[wordEntryKey] = wordInfo.copy(occurrenceCount = 1)
        } else {
            wordEntry.occurrenceCount++
        }
    }

    private fun sortedEntries(
        words: Map<String, StrongNumberUsageWordInfo>,
        sortAlphabetically: Boolean,
        morphologyFirst: Boolean,
    ): List<Map.Entry<String, StrongNumberUsageWordInfo>> {
        // Each entry is paired with its precomputed sort key and count, so the key is not rebuilt
        // inside every comparison.
        data class Sortable(
            val entry: Map.Entry<String, StrongNumberUsageWordInfo>,
            val sortKey: String,
            val count: Int,
        )

        val sortableEntries = words.entries.map { entry ->
            Sortable(
                entry,
                entry.value.wordAndMorphologyForSorting(morphologyFirst),
                entry.value.occurrenceCount,
            )
        }
        // Alphabetical mode sorts by key ignoring case and breaks ties with the higher count
        // first. Otherwise entries go by count, highest first, with ties broken alphabetically.
        // For example, a=2, B=5, c=2 sort as B, a, c by count and as a, B, c alphabetically.
        return if (sortAlphabetically) {
            sortableEntries
                .sortedWith(compareBy<Sortable> { it.sortKey.lowercase() }.thenByDescending { it.count })
        } else {
            sortableEntries
                .sortedWith(compareByDescending<Sortable> { it.count }.thenBy { it.sortKey.lowercase() })
        }.map { it.entry }
    }
}
