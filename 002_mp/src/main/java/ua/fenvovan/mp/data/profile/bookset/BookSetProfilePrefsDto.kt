/*
 * Converts a profile's book-set preferences between this serializable form and the domain content,
 * in both directions. Reading prefers the newer fallback field and consults the legacy boolean
 * only when that field is absent. Writing fills the new field and leaves the legacy flag at its
 * null default.
 */
package ua.fenvovan.mp.data.profile.bookset

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.bible.structure.BibleBooksOrderFallback
import ua.fenvovan.mp.domain.bookset.CustomBookSet
import ua.fenvovan.mp.domain.profile.bookset.BookSetProfileContent

/**
 * Сериализуемое представление настроек наборов книг профиля.
 */
@Serializable
data class BookSetProfilePrefsDto(
    @SerialName("custom_book_sets")
    val customBookSets: List<CustomBookSetDto> = emptyList(),
    @SerialName("module_defined_books_order")
    val moduleDefinedBooksOrder: Boolean = true,
    @SerialName("books_order_fallback")
    val booksOrderFallback: BibleBooksOrderFallbackDto? = null,
    // Устаревшее поле: читается только когда `books_order_fallback` отсутствует, не записывается при null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    @SerialName("russian_new_testament_books_order")
    val russianNewTestamentBooksOrder: Boolean? = null,
) {
    /**
     * Custom sets whose own conversion returns null are dropped, so one bad entry does not fail
     * the whole profile.
     */
    fun toDomain(): BookSetProfileContent = BookSetProfileContent(
        customBookSets = customBookSets.mapNotNull(CustomBookSetDto::toDomain),
        moduleDefinedBooksOrder = moduleDefinedBooksOrder,
        booksOrderFallback = resolveFallback(),
    )

    /**
     * Example: with booksOrderFallback null, a legacy value of true gives EASTERN, while false or
     * null gives STANDARD.
     */
    private fun resolveFallback(): BibleBooksOrderFallback = booksOrderFallback?.toDomain()
        ?: if (russianNewTestamentBooksOrder == true) {
            BibleBooksOrderFallback.EASTERN
        } else {
            BibleBooksOrderFallback.STANDARD
        }

    companion object {
        /**
         * The legacy flag is not passed, so it stays null and EncodeDefault NEVER keeps it out of
         * the output.
         */
        fun from(domain: BookSetProfileContent): BookSetProfilePrefsDto = BookSetProfilePrefsDto(
            customBookSets = domain.customBookSets.map(CustomBookSetDto::from),
            moduleDefinedBooksOrder = domain.moduleDefinedBooksOrder,
            booksOrderFallback = BibleBooksOrderFallbackDto.from(domain.booksOrderFallback),
        )
    }
}
