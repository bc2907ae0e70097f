/*
 * Result of building a chapter: its content blocks plus footnote text mapped by word key.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.content.BibleContentBlock
import ua.fenvovan.mp.domain.bible.content.BibleWordKey

data class BibleChapterBuildResult(
    val blocks: List<BibleContentBlock>,
    val footnotesByMarkerKey: Map<BibleWordKey, String>,
)
