/*
 * Maps a scroll setting to verse scrolling, and SINGLE_VERSE_WHEN_SEVERAL_WINDOWS needs two or
 * more Bible windows.
 */
@file:JvmName("BibleTextScrollByKt")

package ua.fenvovan.mp.domain.profile.bible

fun BibleTextScrollBy.shouldScrollByVerse(bibleWindowCount: Int): Boolean =
    when (this) {
        BibleTextScrollBy.SCREEN -> false
        BibleTextScrollBy.SINGLE_VERSE -> true
        BibleTextScrollBy.SINGLE_VERSE_WHEN_SEVERAL_WINDOWS -> bibleWindowCount > 1
    }
