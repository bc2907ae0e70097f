/*
 * Enum choosing which annotation parts a list row shows, stored as a lowercase string. toDtoValue
 * and fromDtoValue convert both ways, the two flags feed row display, and nextInCycle loops
 * through the three values.
 */
package ua.fenvovan.mp.domain.annotation

/** Which annotation parts are shown on list rows. */
enum class AnnotationsListInfoType {
  COMMENTS,
  VERSES,
  VERSES_AND_COMMENTS,
  ;

  fun toDtoValue(): String =
    when (this) {
      COMMENTS -> DTO_COMMENTS
      VERSES -> DTO_VERSES
      VERSES_AND_COMMENTS -> DTO_VERSES_AND_COMMENTS
    }

  val showsVerses: Boolean
    get() = this == VERSES || this == VERSES_AND_COMMENTS

  val showsComments: Boolean
    get() = this == COMMENTS || this == VERSES_AND_COMMENTS

  /** Next value in the cycle: comments -> verses -> verses and comments -> comments. */
  fun nextInCycle(): AnnotationsListInfoType =
    when (this) {
      COMMENTS -> VERSES
      VERSES -> VERSES_AND_COMMENTS
      VERSES_AND_COMMENTS -> COMMENTS
    }

  companion object {
    private const val DTO_COMMENTS = "comments"
    private const val DTO_VERSES = "verses"
    private const val DTO_VERSES_AND_COMMENTS = "verses_and_comments"

    /**
     * Input is trimmed and lowercased before matching, so " Verses " gives VERSES; null, empty or
     * unknown text falls back to VERSES_AND_COMMENTS.
     */
    fun fromDtoValue(raw: String?): AnnotationsListInfoType =
      when (raw?.trim()?.lowercase()) {
        DTO_COMMENTS -> COMMENTS
        DTO_VERSES -> VERSES
        DTO_VERSES_AND_COMMENTS, "", null -> VERSES_AND_COMMENTS
        else -> VERSES_AND_COMMENTS
      }
  }
}
