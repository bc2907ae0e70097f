/*
 * Converts Bible remark editing preferences between a serializable JSON form and the domain model.
 * Writing stores the start mode both as an enum name and as a double-tap flag, and reading prefers
 * the name over the flag.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingPreferences
import ua.fenvovan.mp.domain.profile.bible.BibleRemarkEditingStartMode

/**
 * Absent keys take these defaults, so an empty object reads as long-touch start with sentence
 * capitalization on.
 */
@Serializable
data class BibleRemarkEditingPreferencesDto(
    @SerialName("start_by_double_tap")
    val startByDoubleTap: Boolean = false,
    @SerialName("start_mode")
    val startMode: String? = null,
    @SerialName("capitalize_sentences")
    val capitalizeSentences: Boolean = true,
    @SerialName("recognize_module_abbreviations_in_references")
    val recognizeModuleAbbreviationsInReferences: Boolean = false,
    @SerialName("auto_hyperlink_bible_references_as_you_type")
    val autoHyperlinkBibleReferencesAsYouType: Boolean = false,
) {

    /**
     * Example: startMode "DOUBLE_TAP" matches by exact name; startMode "X" with startByDoubleTap
     * true gives DOUBLE_TAP; null with false gives LONG_TOUCH.
     */
    fun toDomain(): BibleRemarkEditingPreferences {
        // Falls back to startByDoubleTap when the stored mode is missing or unknown.
        val mode = BibleRemarkEditingStartMode.entries.firstOrNull { it.name == startMode }
            ?: if (startByDoubleTap) BibleRemarkEditingStartMode.DOUBLE_TAP else BibleRemarkEditingStartMode.LONG_TOUCH
        return BibleRemarkEditingPreferences(
            startMode = mode,
            capitalizeSentences = capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = autoHyperlinkBibleReferencesAsYouType,
        )
    }

    companion object {

        fun from(domain: BibleRemarkEditingPreferences) = BibleRemarkEditingPreferencesDto(
            startByDoubleTap = domain.startMode == BibleRemarkEditingStartMode.DOUBLE_TAP,
            startMode = domain.startMode.name,
            capitalizeSentences = domain.capitalizeSentences,
            recognizeModuleAbbreviationsInReferences = domain.recognizeModuleAbbreviationsInReferences,
            autoHyperlinkBibleReferencesAsYouType = domain.autoHyperlinkBibleReferencesAsYouType,
        )
    }
}
