/*
 * Holds a serializable snapshot of how Bible text is drawn: one TextStyle for each kind of text
 * element, spacing and margin floats, colors, integer-coded alignment and number positions, and
 * optional font and background image names. kotlinx.serialization generates the serializer, so
 * TextStyle and Color need serializers of their own.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable

/**
 * The outer class has no properties, so it encodes as an empty object and serves only to hold the
 * nested Bible type.
 */
@Serializable
class AppearanceStylePackedCache {

    /**
     * No parameter has a default, so decoding fails if any field is missing, including
     * backgroundImagePath and fontFamilyName, which accept only an explicit null. The two color
     * lists may have any length, including zero. The Int fields are not range-checked.
     */
    @Serializable
    class Bible(
        val textStyle: TextStyle,
        val verseNumberStyle: TextStyle,
        val chapterNumberStyle: TextStyle,
        val bookNameStyle: TextStyle,
        val headingStyle: TextStyle,
        val subheadingStyle: TextStyle,
        val footnoteMarkStyle: TextStyle,
        val footnoteTextStyle: TextStyle,
        val crossReferenceStyle: TextStyle,
        val strongNumberStyle: TextStyle,
        val morphologyStyle: TextStyle,
        val wordsOfChristStyle: TextStyle,
        val selectedTextStyle: TextStyle,
        val highlightedTextStyle: TextStyle,
        val searchResultStyle: TextStyle,
        val bookmarkStyle: TextStyle,
        val noteMarkStyle: TextStyle,
        val commentaryMarkStyle: TextStyle,
        val dictionaryLinkStyle: TextStyle,
        val parallelTextStyle: TextStyle,
        val interlinearStyle: TextStyle,
        val lineSpacing: Float,
        val paragraphSpacing: Float,
        val verseSpacing: Float,
        val chapterSpacing: Float,
        val marginLeft: Float,
        val marginRight: Float,
        val marginTop: Float,
        val marginBottom: Float,
        val indent: Float,
        val headingSpacing: Float,
        val verseNumberOffset: Float,
        val footnoteSpacing: Float,
        val backgroundColor: Color,
        val pointerBackgroundColor: Color,
        val pointerForegroundColor: Color,
        val highlightColors: List<Color>,
        val bookmarkColors: List<Color>,
        val textAlignment: Int,
        val verseNumberPosition: Int,
        val chapterNumberPosition: Int,
        val separatorColor: Color,
        val separatorThickness: Int,
        val isJustified: Boolean,
        val columnSpacing: Float,
        val columnWidth: Float,
        val selectedVerseStyle: TextStyle,
        val paragraphTitleStyle: TextStyle,
        val introductionStyle: TextStyle,
        val quotationStyle: TextStyle,
        val poetryStyle: TextStyle,
        val linkStyle: TextStyle,
        val referenceStyle: TextStyle,
        val backgroundImagePath: String?,
        val fontFamilyName: String?,
    )

}
