/*
 * Serialized form of the domain BibleTextScrollBy, with each constant mapped one to one in both
 * directions; the stored text is the SerialName.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.BibleTextScrollBy

@Serializable
enum class BibleTextScrollByDto {
    /**
     * These strings, not the constant names, are what gets stored, so changing one stops older
     * stored values from matching.
     */
    @SerialName("screen")
    SCREEN,

    @SerialName("single_verse")
    SINGLE_VERSE,

    @SerialName("single_verse_when_several_windows")
    SINGLE_VERSE_WHEN_SEVERAL_WINDOWS,
    ;

    fun toDomain(): BibleTextScrollBy {
        return when(this) {
            SCREEN -> BibleTextScrollBy.SCREEN
            SINGLE_VERSE -> BibleTextScrollBy.SINGLE_VERSE
            SINGLE_VERSE_WHEN_SEVERAL_WINDOWS -> BibleTextScrollBy.SINGLE_VERSE_WHEN_SEVERAL_WINDOWS
        }
    }

    companion object {
        fun from(domain: BibleTextScrollBy): BibleTextScrollByDto {
            // There is no else branch, so a new domain constant stops compilation until it gets a
            // mapping here.
            return when(domain) {
                BibleTextScrollBy.SCREEN -> SCREEN
                BibleTextScrollBy.SINGLE_VERSE -> SINGLE_VERSE
                BibleTextScrollBy.SINGLE_VERSE_WHEN_SEVERAL_WINDOWS -> SINGLE_VERSE_WHEN_SEVERAL_WINDOWS
            }
        }
    }
}
