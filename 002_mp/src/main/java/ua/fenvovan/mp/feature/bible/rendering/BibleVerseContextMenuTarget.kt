/*
 * Holds the verse a context menu is opened for, plus its on-screen anchor Offset.
 */
package ua.fenvovan.mp.feature.bible.rendering

import androidx.compose.ui.geometry.Offset
import ua.fenvovan.mp.domain.bible.structure.BibleChapterVerse

internal data class BibleVerseContextMenuTarget(
    val anchor: Offset,
    val verse: BibleChapterVerse,
)
