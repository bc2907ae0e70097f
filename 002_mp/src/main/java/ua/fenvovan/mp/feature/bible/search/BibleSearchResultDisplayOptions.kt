/*
 * Holds, as one immutable value, the colours and switches that decide how Bible search results are
 * drawn: highlight and underline filters, Jesus-words and inserted-word markup, and Strong-number
 * display.
 */
package ua.fenvovan.mp.feature.bible.search

import androidx.compose.ui.graphics.Color
import ua.fenvovan.mp.domain.bible.strong.StrongNumberReplacementProvider

/**
 * Only the two colours are required; everything else has a default, so callers can build a basic
 * instance and then change single options with the data-class copy(). Color.Unspecified lets
 * Compose text fall back to its inherited colour, and the provider defaults to null.
 */
data class BibleSearchResultDisplayOptions(
    val foundTextHighlightColor: Color,
    val strongNumberInfoColor: Color,
    val contentTextColor: Color = Color.Unspecified,
    val searchingWordHighlights: Boolean = false,
    val searchingAllWordUnderlineColors: Boolean = true,
    val searchingAllWordUnderlineTypes: Boolean = true,
    val searchingUnderlineColorAndStyleTogether: Boolean = false,
    val searchWordUnderlineColorIndexes: Set<Int> = setOf(),
    val searchWordUnderlineTypeIndexes: Set<Int> = setOf(),
    val searchingAllWordHighlightColors: Boolean = true,
    val searchWordHighlightColorIndexes: Set<Int> = setOf(),
    val searchingInWordsOfJesus: Boolean = false,
    val searchingInInsertedWords: Boolean = false,
    val showJesusAndInsertedMarkup: Boolean = true,
    val showStrongNumbers: Boolean = false,
    val strongShowingSettings: BibleSearchStrongShowingSettings = BibleSearchStrongShowingSettings(),
    val strongNumberReplacementProvider: StrongNumberReplacementProvider? = null,
)
