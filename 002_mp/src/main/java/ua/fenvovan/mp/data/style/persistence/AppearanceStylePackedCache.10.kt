package ua.fenvovan.mp.data.style.persistence

import kotlinx.serialization.Serializable
import ua.fenvovan.mp.domain.style.BibleBookGroup
import ua.fenvovan.mp.domain.style.BookColoringStrategy
import ua.fenvovan.mp.domain.style.BooksAppearance
import ua.fenvovan.mp.domain.style.Material1BookGroupColors

/**
 * The constructor is private, so instances can only come from deserialization or code inside this
 * class.
 */
@Serializable
internal class AppearanceStylePackedCache private constructor(
    val display: Display,
    val verseText: VerseText,
    val interlinear: Interlinear,
    val fonts: Fonts,
    val books: Books,
    val links: Links,
) {
    @Serializable
    data class BookGroupColor(
        val key: String,
        val color: Color,
    )

    @Serializable
    data class Books(
        val bookGroupColorsEnabled: Boolean,
        val groups: List<BookGroupColor>,
        val coloring: String = BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY.storageKey,
    ) {
        fun toDomain(): BooksAppearance = BooksAppearance(
            bookGroupColorsEnabled = bookGroupColorsEnabled,
            coloring = BookColoringStrategy.fromStorageKey(coloring)
                ?: BookColoringStrategy.FROM_STYLE_FOREGROUND_ONLY,
            groupForegroundColors = Material1BookGroupColors.foregroundColors.toMutableMap()
                .apply {
                    // Stored colours override the defaults; unknown group keys are skipped.
                    groups.forEach { entry ->
                        val group = BibleBookGroup.fromStorageKey(entry.key) ?: return@forEach
                        put(group, entry.color.toDomain())
                    }
                },
        )

        companion object {
            fun from(books: BooksAppearance): Books {
                // Groups follow BibleBookGroup.entries order; if the domain map is empty, every
                // group is written with its Material1 default colour, so the stored list is never
                // empty.
                val groups = BibleBookGroup.entries
                    .filter { it in books.groupForegroundColors }
                    .ifEmpty { BibleBookGroup.entries }
                    .map { group ->
                        BookGroupColor(
                            key = group.storageKey,
                            color = Color.from(
                                books.groupForegroundColors[group]
                                    ?: Material1BookGroupColors.foregroundColors.getValue(group),
                            ),
                        )
                    }
                return Books(
                    bookGroupColorsEnabled = books.bookGroupColorsEnabled,
                    groups = groups,
                    coloring = books.coloring.storageKey,
                )
            }
        }
    }

}
