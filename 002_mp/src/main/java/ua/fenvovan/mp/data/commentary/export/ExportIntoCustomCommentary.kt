/*
 * Writes a list of custom commentary articles into a fresh SQLite commentary module and returns an
 * error message, or null on success. export first picks one module versification from the articles
 * and can let the caller prepare the versifications involved. It then recreates the database file,
 * fills an info table, and inserts every article into a commentaries table inside one transaction.
 * Articles in a different versification go through ReferenceRemap. It moves their verse range, and
 * the references recognized in their text, into the module's numbering before the text becomes
 * HTML.
 */
package ua.fenvovan.mp.data.commentary.export

import ua.fenvovan.mp.common.text.plainTextToHtmlWithRecognizedReferences
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.bible.reference.RecognizedReference
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import ua.fenvovan.mp.domain.commentary.CustomCommentaryArticle
import ua.fenvovan.mp.domain.storage.ModuleStorageSchema

/**
 * Without a currentVersification, no article is remapped and prepareVersifications is never
 * called.
 */
class ExportIntoCustomCommentary(
    private val databaseProvider: SqliteDatabaseProvider,
    private val currentVersification: CurrentVersification? = null,
    private val prepareVersifications: suspend (Set<String>) -> Unit = {},
) {
    // Returns null when all rows were written, otherwise a message. Because the old files are
    // deleted first, a failure after opening can leave a partly written module behind.
    suspend fun export(
        moduleAbbreviation: String,
        language: String,
        description: String,
        detailedInfo: String?,
        articles: List<CustomCommentaryArticle>,
        recognizeReferences: suspend (String) -> List<RecognizedReference>,
    ): String? {
        // This is computed before anything is written, because the info rows and each article's
        // remap decision depend on it. Null stands for KJV+ or for no versification at all.
        val moduleVersificationId = moduleVersificationId(articles)

        // Let every versification involved in the export get prepared before
        // the articles are remapped.
        if (currentVersification != null) {
            // The articles' raw ids are passed here, not canonicalized ones, next to the already
            // canonical module id. A null module id is dropped by filterNotNull, so for a KJV+
            // module only the articles' own ids are sent.
            val versificationIds = articles.map { it.versificationId }.toSet() + moduleVersificationId
            prepareVersifications(versificationIds.filterNotNull().toSet())
        }

        val moduleDatabaseFilePath = ModuleStorageSchema.commentaryDatabasePath(moduleAbbreviation.trim())
        // Removing any previous files is what lets the commentaries table and its index below be
        // created without IF NOT EXISTS.
        databaseProvider.deleteDatabaseFiles(moduleDatabaseFilePath)

        val database = databaseProvider.openWritableDatabase(moduleDatabaseFilePath)
            ?: return "Failed to create a commentary database"

        try {
            database.execute(
                """
                CREATE TABLE IF NOT EXISTS info (
                    name TEXT,
                    value TEXT
                )
                """.trimIndent()
            )

            database.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf("language", language.trim()),
            )

            database.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf("description", description.trim()),
            )

            detailedInfo?.trim()?.takeIf { it.isNotEmpty() }?.let { trimmedDetailedInfo ->
                database.execute(
                    "INSERT INTO info (name, value) VALUES (?, ?)",
                    listOf("detailed_info", trimmedDetailedInfo),
                )
            }

            // A null module id is stored as KJV+, matching the way pivotAsNull folds KJV+ into
            // null.
            database.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf("versification", moduleVersificationId ?: "KJV+"),
            )

            // This is the string true only when the module versification is exactly RST+. It is
            // false otherwise, including for an empty article list.
            database.execute(
                "INSERT INTO info (name, value) VALUES (?, ?)",
                listOf("russian_numbering", (moduleVersificationId == "RST+").toString()),
            )

            database.execute(
                """
                CREATE TABLE commentaries (
                    book_number NUMERIC,
                    chapter_number_from NUMERIC,
                    verse_number_from NUMERIC,
                    chapter_number_to NUMERIC,
                    verse_number_to NUMERIC,
                    text TEXT
                )
                """.trimIndent()
            )

            database.execute(
                """
                CREATE INDEX commentaries_index
                ON commentaries(book_number, chapter_number_from, verse_number_from)
                """.trimIndent()
            )

            // All article rows are written in this one transaction, while the info rows above are
            // written before it.
            database.transaction {
                articles.forEach { sourceArticle ->
                    val sourceVersificationId = canonicalizeVersificationId(sourceArticle.versificationId)

                    // Articles written in another versification than the module's
                    // one are remapped together with their references.
                    val remap = currentVersification
                        ?.takeUnless { sameVersification(sourceVersificationId, moduleVersificationId) }
                        ?.let { ReferenceRemap(it, sourceVersificationId, moduleVersificationId) }
                    // remap is null when there is no CurrentVersification or both ids count as the
                    // same, for example a missing source id against a KJV+ module. In that case
                    // the article is used unchanged.
                    val article = remap?.article(sourceArticle) ?: sourceArticle

                    // Remapping changes only the numbers and versificationId, so this still
                    // searches the article's original text.
                    val referencesInArticleText = recognizeReferences(article.text)

                    // The recognized references are translated into the same numbering the article
                    // now carries, so links match the stored verse range.
                    val remappedReferences = remap?.let { translation ->
                        referencesInArticleText.map(translation::recognized)
                    } ?: referencesInArticleText

                    val articleHtmlText = plainTextToHtmlWithRecognizedReferences(
                        plainText = article.text,
                        recognizedReferences = remappedReferences,
                    ).orEmpty()

                    // Numbers are bound as strings into the NUMERIC columns, and an HTML result of
                    // null is stored as an empty string.
                    database.execute(
                        """
                        INSERT INTO commentaries (
                            book_number,
                            chapter_number_from,
                            verse_number_from,
                            chapter_number_to,
                            verse_number_to,
                            text
                        ) VALUES (?, ?, ?, ?, ?, ?)
                        """.trimIndent(),
                        listOf(
                            article.bookNumber.toString(),
                            article.chapterNumberFrom.toString(),
                            article.verseNumberFrom.toString(),
                            article.chapterNumberTo.toString(),
                            article.verseNumberTo.toString(),
                            articleHtmlText,
                        ),
                    )
                }
            }
        } catch (exception: Exception) {
            // Any exception inside the try becomes the returned message. The finally block still
            // closes the database on this early return.
            return exception.message ?: "Failed to export into commentary module"
        } finally {
            database.close()
        }

        return null
    }

    // Counts articles per canonical versification, with KJV+ and missing ids sharing one group,
    // and returns the largest group's key. For example, two articles canonicalizing to RST+ and
    // one KJV+ give RST+. One KJV+ article and one with no id give null. An empty list also gives
    // null.
    private fun moduleVersificationId(articles: List<CustomCommentaryArticle>): String? =
        articles
            .groupingBy { canonicalizeVersificationId(it.versificationId).pivotAsNull() }
            .eachCount()
            .maxByOrNull { (_, frequency) -> frequency }
            ?.key

    // KJV+ and a missing versification are treated as the same one.
    internal fun sameVersification(firstId: String?, secondId: String?): Boolean =
        firstId.pivotAsNull() == secondId.pivotAsNull()

    // Only the literal KJV+ maps to null, so it falls into the same bucket as a missing id.
    private fun String?.pivotAsNull(): String? =
        takeUnless { it == "KJV+" }

    // Remaps an article and the references recognized in it from the source
    // versification to the target one.
    private class ReferenceRemap(
        private val currentVersification: CurrentVersification,
        private val sourceVersificationId: String?,
        private val targetVersificationId: String?,
    ) {
        /**
         * Both ends are placed using the article's start book, and the result's book comes from
         * the start end only, so a range stays within one book.
         */
        fun article(article: CustomCommentaryArticle): CustomCommentaryArticle =
            with (article) {
                val from = place(bookNumber, chapterNumberFrom, verseNumberFrom)
                val to = place(bookNumber, chapterNumberTo, verseNumberTo)

                copy(
                    bookNumber = from.bookNumber,
                    chapterNumberFrom = from.chapterNumber,
                    verseNumberFrom = from.verseNumber,
                    chapterNumberTo = to.chapterNumber,
                    verseNumberTo = to.verseNumber,
                    versificationId = targetVersificationId,
                )
            }

        /**
         * A null start or end reference stays null, and only its book, chapter and verse change.
         */
        fun recognized(recognizedReference: RecognizedReference): RecognizedReference =
            recognizedReference.copy(
                bibleReferenceStart = recognizedReference.bibleReferenceStart?.translated,
                bibleReferenceEnd = recognizedReference.bibleReferenceEnd?.translated,
            )

        private val BibleReference.translated: BibleReference
            get() {
                // A reference without a verse number, such as a whole chapter, is returned
                // unchanged because place needs a verse.
                val verseNumber = this.verseNumber ?: return this
                val placed = place(bookNumber, chapterNumber, verseNumber)

                return copy(
                    bookNumber = placed.bookNumber,
                    chapterNumber = placed.chapterNumber,
                    verseNumber = placed.verseNumber,
                )
            }

        /**
         * Every conversion in this class goes through toModuleNative, using the fixed source and
         * target ids given at construction.
         */
        private fun place(bookNumber: Int, chapterNumber: Int, verseNumber: Int) =
            currentVersification.toModuleNative(
                bookNumber = bookNumber,
                chapterNumber = chapterNumber,
                verseNumber = verseNumber,
                sourceVersificationId = sourceVersificationId,
                moduleVersificationId = targetVersificationId,
            )
    }
}
