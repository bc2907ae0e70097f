package ua.fenvovan.mp.feature.subheading

import ua.fenvovan.mp.domain.subheading.Subheading
import ua.fenvovan.mp.domain.subheading.SubheadingsTextStyle

/**
 * Подзаголовок для показа в тексте Библии.
 */
data class SubheadingInBibleTextItem(
    val sourceAbbreviation: String,
    val bibleNativeVerseNumber: Int,
    val text: String,
    val orderIfSeveral: Int?,
    val textStyle: SubheadingsTextStyle = SubheadingsTextStyle(),
    val builtIn: Boolean = false,
    val sourceNative: Subheading,
)
