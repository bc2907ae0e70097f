/*
 * Joins chapter and verse with a colon: 3 and 16 give 3:16.
 */
@file:JvmName("UserDefinedCrossReferencesStateKt")

package ua.fenvovan.mp.feature.crossreference

internal fun formatChapterVerse(chapterNumber: Int, verseNumber: Int): String = "$chapterNumber:$verseNumber"
