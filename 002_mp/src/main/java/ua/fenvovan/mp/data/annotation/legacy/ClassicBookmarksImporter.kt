package ua.fenvovan.mp.data.annotation.legacy

import kotlinx.serialization.json.Json
import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection
import ua.fenvovan.mp.domain.annotation.AnnotationIds

/**
 * Imports the classic FenvoVan bookmark/notes JSON file into an
 * [AnnotationCollection]. Pure data + JSON, no Android/IO.
 *
 * Tolerates classic files that are missing fields:
 *  - nameless categories get an empty name, while a nameless *default*
 *    category gets [defaultCategoryName];
 *  - at most one default category is kept, later ones become regular ones.
 */
class ClassicBookmarksImporter(
    private val newId: () -> String = { AnnotationIds.newId() },
    private val json: Json = CLASSIC_BOOKMARKS_JSON,
) {

    fun import(
        classicJson: String,
        collectionId: String,
        now: String,
        defaultCategoryName: String = "[Default category]",
    ): AnnotationCollection {
        // The byte order mark and leading whitespace are stripped before decoding, so files saved
        // with a mark still parse.
        val file = json.decodeFromString(
            ClassicBookmarkFileDto.serializer(),
            normalizeClassicJson(classicJson),
        )

        val categories = mutableListOf<AnnotationCategory>()
        val annotations = mutableListOf<Annotation>()
        var defaultAssigned = false
        file.categories.forEach { classic ->
            val isDefault = classic.isDefault && !defaultAssigned
            if (isDefault) defaultAssigned = true
            // The default category always gets the fixed id "default", so it has the same id in
            // every import.
            val categoryId = if (isDefault) "default" else newId()
            val name = if (classic.name.isNotBlank()) classic.name
                else if (isDefault) defaultCategoryName else ""
            categories += AnnotationCategory(
                id = categoryId,
                name = name,
                colorIndex = classic.colorIndex,
                isDefault = isDefault,
                backgroundHighlighting = classic.backgroundHighlighting,
                quickAdding = classic.quickAdding,
                commentsPrecedingByDefault = classic.commentsArePrecedingByDefault,
            )
            // Each item takes the id of its enclosing category.
            classic.items.forEach { item ->
                annotations += Annotation(
                    id = newId(),
                    categoryId = categoryId,
                    comment = item.description,
                    commentIsPreceding = item.isCommentPreceding,
                    bookNumber = item.bookNumber,
                    startChapter = item.startChapterNumber,
                    startVerse = item.startVerseNumber,
                    endChapter = item.endChapterNumber,
                    endVerse = item.endVerseNumber,
                    versificationId = classicVersificationId(item.isForRussianNumbering),
                    createdAt = classicTimestampToIso(item.dateCreated),
                    modifiedAt = classicTimestampToIso(item.dateModified),
                )
            }
        }

        val collection = AnnotationCollection(
            id = collectionId,
            categories = categories,
            annotations = annotations,
        )
        return collection.ensuringDefaultCategory(defaultCategoryName).withFilledTimestamps(now)
    }

    companion object {
        /**
         * Unknown keys in classic files are skipped, so extra fields do not fail decoding.
         */
        val CLASSIC_BOOKMARKS_JSON = Json { ignoreUnknownKeys = true; encodeDefaults = false }
        private const val JSON_BYTE_ORDER_MARK = '\uFEFF'

        /** Russian verse numbering maps to versificationId "RST+". */
        fun classicVersificationId(isForRussianNumbering: Boolean): String? =
            if (isForRussianNumbering) "RST+" else null

        /**
         * Classic's `yyyy-MM-dd HH:mm:ss` timestamps converted to ISO-8601.
         * If the value already has a date/time separator, it is preserved.
         * An already-zoned value is preserved as well; otherwise it is
         * marked as Z.
         */
        fun classicTimestampToIso(value: String?): String? {
            // Null, empty or blank timestamps yield null.
            val trimmed = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // A value already containing T is returned untouched, so it gets neither a space
            // replacement nor a Z suffix.
            if ('T' in trimmed) return trimmed
            val iso = trimmed.replace(' ', 'T')
            // Example: "2020-01-02 03:04:05" becomes "2020-01-02T03:04:05Z", while "2020-01-02
            // 03:04:05-0300" matches the regex and keeps its offset.
            val hasExplicitZone = iso.endsWith('Z') ||
                '+' in iso ||
                iso.matches(Regex("""\d{4}-\d{2}-\d{2}T.+[+-]\d{2}:?\d{2}$"""))
            return if (hasExplicitZone) iso else "${iso}Z"
        }

        /** Drops a leading byte order mark and whitespace before parsing. */
        private fun normalizeClassicJson(classicJson: String): String =
            classicJson.trimStart { it == JSON_BYTE_ORDER_MARK || it.isWhitespace() }
    }
}
