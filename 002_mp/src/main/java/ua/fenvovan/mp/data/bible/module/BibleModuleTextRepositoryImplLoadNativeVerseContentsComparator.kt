/*
 * Orders chapter contents by ascending chapter number using compareValues; equal chapter numbers
 * compare as zero.
 */
package ua.fenvovan.mp.data.bible.module

import java.util.Comparator

import ua.fenvovan.mp.domain.bible.loading.BibleChapterContent

private class BibleModuleTextRepositoryImplLoadNativeVerseContentsComparator : Comparator<BibleChapterContent> {
    override fun compare(a: BibleChapterContent, b: BibleChapterContent): Int = compareValues(a.chapterNumber, b.chapterNumber)
}
