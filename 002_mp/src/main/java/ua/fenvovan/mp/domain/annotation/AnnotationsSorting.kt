/*
 * Enum of annotation list orderings with a lowercase string form; toDtoValue and fromDtoValue
 * convert between the two, and the companion also holds CATEGORY_ID_ALL.
 */
package ua.fenvovan.mp.domain.annotation

/** Annotation list ordering. */
enum class AnnotationsSorting {
  BIBLE_ORDER,
  COMMENT,
  CREATED_ASC,
  CREATED_DESC,
  MODIFIED_ASC,
  MODIFIED_DESC,
  ;

  /**
   * Round-trips with fromDtoValue: each value's string maps back to that same value.
   */
  fun toDtoValue(): String =
    when (this) {
      BIBLE_ORDER -> DTO_BIBLE_ORDER
      COMMENT -> DTO_COMMENT
      CREATED_ASC -> DTO_CREATED_ASC
      CREATED_DESC -> DTO_CREATED_DESC
      MODIFIED_ASC -> DTO_MODIFIED_ASC
      MODIFIED_DESC -> DTO_MODIFIED_DESC
    }

  companion object {
    const val CATEGORY_ID_ALL = "all"

    private const val DTO_MODIFIED_DESC = "modified_desc"
    private const val DTO_MODIFIED_ASC = "modified_asc"
    private const val DTO_CREATED_DESC = "created_desc"
    private const val DTO_CREATED_ASC = "created_asc"
    private const val DTO_COMMENT = "comment"
    private const val DTO_BIBLE_ORDER = "bible_order"

    /**
     * Input is trimmed and lowercased before matching, so "Created_ASC " gives CREATED_ASC; null,
     * empty or unrecognized text yields BIBLE_ORDER.
     */
    fun fromDtoValue(raw: String?): AnnotationsSorting =
      when (raw?.trim()?.lowercase()) {
        DTO_MODIFIED_ASC -> MODIFIED_ASC
        DTO_CREATED_ASC -> CREATED_ASC
        "" -> BIBLE_ORDER
        DTO_COMMENT -> COMMENT
        DTO_BIBLE_ORDER -> BIBLE_ORDER
        DTO_CREATED_DESC -> CREATED_DESC
        DTO_MODIFIED_DESC -> MODIFIED_DESC
        else -> BIBLE_ORDER
      }
  }
}
