/*
 * Returns true while the shared stop flag is unset, so chapters keep passing through.
 */
package ua.fenvovan.mp.data.bible.module

import kotlin.jvm.internal.Ref

import ua.fenvovan.mp.domain.bible.module.BibleModuleChapter

private suspend fun loadBibleBookChapterFilter(
    chapter: BibleModuleChapter,
    stopAfterCurrentChapter: Ref.BooleanRef,
): Boolean = !stopAfterCurrentChapter.element
