/*
 * Holds a serializable snapshot of an appearance style, with sections for Bible text, study,
 * interface and books, and turns it into the domain AppearanceStyle. The schema check and the
 * conversion are separate steps, and toAppearanceStyle does not call isSupportedSchema itself.
 */
package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.AppearanceStyle

@Serializable
data class AppearanceStylePackedCache(
    val kind: String,
    val schemaVersion: Int,
    val createdAt: String,
    val updatedAt: String,
    val bible: Bible,
    val study: Study,
    val interfaceAppearance: Interface,
    val books: Books,
    val generation: AppearanceStyleGenerationDto? = null,
) {
    /**
     * Groups the Bible reading text styles, one TextStyle for each text role, all of them
     * required.
     */
    @Serializable
    data class Bible(
        val bookTitleTextStyle: TextStyle,
        val chapterTitleTextStyle: TextStyle,
        val subheadingTextStyle: TextStyle,
        val subheadingHyperlinkTextStyle: TextStyle,
        val subheadingWithHyperlinksTextStyle: TextStyle,
        val verseNumberTextStyle: TextStyle,
        val verseTextStyle: TextStyle,
        val insertedWordTextStyle: TextStyle,
        val emphasisTextStyle: TextStyle,
        val noteTextStyle: TextStyle,
        val footnoteAndCommentaryLinkTextStyle: TextStyle,
        val wordsOfJesusTextStyle: TextStyle,
        val insertedWordsOfJesusTextStyle: TextStyle,
        val emphasizedWordsOfJesusTextStyle: TextStyle,
        val crossReferencesTextStyle: TextStyle,
        val userDefinedCrossReferencesTextStyle: TextStyle,
        val strongNumbersTextStyle: TextStyle,
        val remarkMarkerTextStyle: TextStyle,
        val annotationCategoryTextStyle: TextStyle,
    )

    /**
     * Both conditions must hold: a matching kind with schemaVersion 2 returns false, and so does
     * version 1 with any other kind.
     */
    fun isSupportedSchema(): Boolean = kind == "fenvovan.appearance_style" && schemaVersion == 1

    fun toAppearanceStyle(): AppearanceStyle = AppearanceStyle(
        kind,
        schemaVersion,
        createdAt,
        updatedAt,
        bible.toDomain(),
        study.toDomain(),
        interfaceAppearance.toDomain(),
        books.toDomain(),
        generation?.toDomain(),
    )
}
