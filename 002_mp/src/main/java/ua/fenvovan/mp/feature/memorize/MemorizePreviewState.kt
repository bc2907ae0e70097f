/*
 * Holds the preview screen state for one passage: its reference and label, verse text spans with a
 * loading flag, and optional program progress with day navigation flags.
 */
package ua.fenvovan.mp.feature.memorize

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.MemorizeProgramProgress
import ua.fenvovan.mp.feature.bible.verselist.BibleVerseListTextSpan

data class MemorizePreviewState(
  val passage: MemorizePassage,
  val currentStart: BibleReference,
  val referenceLabel: String,
  val verseTextSpans: List<BibleVerseListTextSpan> = emptyList(),
  val verseTextLoading: Boolean = false,
  val programProgress: MemorizeProgramProgress? = null,
  val programDayBackEnabled: Boolean = false,
  val programDayForwardEnabled: Boolean = false,
)
