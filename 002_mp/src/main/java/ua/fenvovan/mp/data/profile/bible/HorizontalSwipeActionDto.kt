/*
 * Converts horizontal swipe action settings between a serializable form and the domain
 * HorizontalSwipeAction enum. kotlinx.serialization writes each constant under a snake_case name,
 * and each direction uses its own exhaustive when, so a round trip returns the same constant.
 */
package ua.fenvovan.mp.data.profile.bible

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.profile.bible.HorizontalSwipeAction

@Serializable
enum class HorizontalSwipeActionDto {
    /**
     * Stored or sent data holds the SerialName strings, not the constant names, so renaming a
     * constant keeps existing data readable while changing a string does not.
     */
    @SerialName("none") NONE,
    @SerialName("next_verse") NEXT_VERSE,
    @SerialName("previous_verse") PREVIOUS_VERSE,
    @SerialName("next_chapter") NEXT_CHAPTER,
    @SerialName("beginning_of_chapter_or_previous_chapter") BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER,
    @SerialName("next_book") NEXT_BOOK,
    @SerialName("previous_book") PREVIOUS_BOOK,
    @SerialName("navigate_back") NAVIGATE_BACK,
    @SerialName("navigate_forward") NAVIGATE_FORWARD,
    @SerialName("navigation_history") NAVIGATION_HISTORY;

    /**
     * This when has no else branch, so adding a constant without mapping it fails to compile,
     * which keeps both enums in step.
     */
    fun toDomain(): HorizontalSwipeAction = when (this) {
        NONE -> HorizontalSwipeAction.NONE
        NEXT_VERSE -> HorizontalSwipeAction.NEXT_VERSE
        PREVIOUS_VERSE -> HorizontalSwipeAction.PREVIOUS_VERSE
        NEXT_CHAPTER -> HorizontalSwipeAction.NEXT_CHAPTER
        BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER -> HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER
        NEXT_BOOK -> HorizontalSwipeAction.NEXT_BOOK
        PREVIOUS_BOOK -> HorizontalSwipeAction.PREVIOUS_BOOK
        NAVIGATE_BACK -> HorizontalSwipeAction.NAVIGATE_BACK
        NAVIGATE_FORWARD -> HorizontalSwipeAction.NAVIGATE_FORWARD
        NAVIGATION_HISTORY -> HorizontalSwipeAction.NAVIGATION_HISTORY
    }

    companion object {
        fun from(domain: HorizontalSwipeAction): HorizontalSwipeActionDto = when (domain) {
            HorizontalSwipeAction.NONE -> NONE
            HorizontalSwipeAction.NEXT_VERSE -> NEXT_VERSE
            HorizontalSwipeAction.PREVIOUS_VERSE -> PREVIOUS_VERSE
            HorizontalSwipeAction.NEXT_CHAPTER -> NEXT_CHAPTER
            HorizontalSwipeAction.BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER ->
                BEGINNING_OF_CHAPTER_OR_PREVIOUS_CHAPTER
            HorizontalSwipeAction.NEXT_BOOK -> NEXT_BOOK
            HorizontalSwipeAction.PREVIOUS_BOOK -> PREVIOUS_BOOK
            HorizontalSwipeAction.NAVIGATE_BACK -> NAVIGATE_BACK
            HorizontalSwipeAction.NAVIGATE_FORWARD -> NAVIGATE_FORWARD
            HorizontalSwipeAction.NAVIGATION_HISTORY -> NAVIGATION_HISTORY
        }
    }
}
