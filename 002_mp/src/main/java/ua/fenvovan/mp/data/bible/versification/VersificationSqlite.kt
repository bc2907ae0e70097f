/*
 * Stores a compiled versification in SQLite and reads it back: one meta row, then section rows,
 * then verse-map rows, all keyed by profile and pivot. createSchema has to run before write or any
 * reader, because the readers query the tables it creates. write replaces the whole scope of one
 * profile and pivot: it deletes child tables before their parents, then inserts parents before
 * their children. Every value is bound as a string, and an absent optional value is stored as an
 * empty string. Private mappers turn enums into fixed lowercase text and back, and throw on text
 * they don't know.
 */
package ua.fenvovan.mp.data.bible.versification

import ua.fenvovan.mp.data.sqlite.SqliteDatabase
import ua.fenvovan.mp.data.sqlite.SqliteRow
import ua.fenvovan.mp.data.sqlite.WritableSqliteDatabase
import ua.fenvovan.mp.domain.bible.versification.CompiledSectionMapRow
import ua.fenvovan.mp.domain.bible.versification.CompiledVerseMapRow
import ua.fenvovan.mp.domain.bible.versification.CompiledVersification
import ua.fenvovan.mp.domain.bible.versification.CompiledVersificationMeta
import ua.fenvovan.mp.domain.bible.versification.SectionReverseStatus
import ua.fenvovan.mp.domain.bible.versification.VersificationAddress
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirection
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentDirectionSource
import ua.fenvovan.mp.domain.bible.versification.VersificationAlignmentMatchQuality
import ua.fenvovan.mp.domain.bible.versification.VersificationSegmentBreak
import ua.fenvovan.mp.domain.bible.versification.VersificationUnitKind

/**
 * SQLite DDL and queries for the compiled versification tables - `versification_meta`,
 * `section_map` and `verse_map`. Every row is scoped by its `profile` and `pivot_id`.
 */
object VersificationSqlite {

    /**
     * The statements run in list order. The index comes last because CREATE INDEX fails on a table
     * that does not yet exist. In section_map the segment, note and break columns allow no value,
     * while both verse_map segment columns are NOT NULL, so every verse row must carry some stored
     * segment value. verse_map's primary key allows one row per direction and source address
     * within a pivot.
     */
    val CREATE_STATEMENTS: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS versification_meta (
            profile TEXT NOT NULL,
            pivot_id TEXT NOT NULL,
            schema_version INTEGER NOT NULL,
            compiled_at_epoch_ms INTEGER NOT NULL,
            source_fingerprint TEXT NOT NULL,
            PRIMARY KEY (profile, pivot_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS section_map (
            id INTEGER PRIMARY KEY,
            profile TEXT NOT NULL,
            pivot_id TEXT NOT NULL,
            group_book_number INTEGER NOT NULL,
            native_from_book INTEGER NOT NULL,
            native_from_chapter INTEGER NOT NULL,
            native_from_verse INTEGER NOT NULL,
            native_from_segment INTEGER,
            native_to_book INTEGER NOT NULL,
            native_to_chapter INTEGER NOT NULL,
            native_to_verse INTEGER NOT NULL,
            native_to_segment INTEGER,
            pivot_from_book INTEGER NOT NULL,
            pivot_from_chapter INTEGER NOT NULL,
            pivot_from_verse INTEGER NOT NULL,
            pivot_from_segment INTEGER,
            pivot_to_book INTEGER NOT NULL,
            pivot_to_chapter INTEGER NOT NULL,
            pivot_to_verse INTEGER NOT NULL,
            pivot_to_segment INTEGER,
            unit_kind TEXT NOT NULL,
            reverse_status TEXT NOT NULL,
            note TEXT,
            break_separator TEXT,
            break_occurrence INTEGER,
            FOREIGN KEY (profile, pivot_id)
                REFERENCES versification_meta(profile, pivot_id)
        )
        """.trimIndent(),
        """
        CREATE TABLE IF NOT EXISTS verse_map (
            profile TEXT NOT NULL,
            pivot_id TEXT NOT NULL,
            direction TEXT NOT NULL,
            from_book INTEGER NOT NULL,
            from_chapter INTEGER NOT NULL,
            from_verse INTEGER NOT NULL,
            from_segment INTEGER NOT NULL,
            to_book INTEGER NOT NULL,
            to_chapter INTEGER NOT NULL,
            to_verse INTEGER NOT NULL,
            to_segment INTEGER NOT NULL,
            match_quality TEXT NOT NULL,
            direction_source TEXT NOT NULL,
            section_id INTEGER NOT NULL,
            PRIMARY KEY (
                profile, pivot_id, direction,
                from_book, from_chapter, from_verse, from_segment
            ),
            FOREIGN KEY (section_id) REFERENCES section_map(id)
        )
        """.trimIndent(),
        // Index on the target side; the primary key only covers the source side.
        """
        CREATE INDEX IF NOT EXISTS verse_map_to_index ON verse_map (
            profile, pivot_id, direction,
            to_book, to_chapter, to_verse, to_segment
        )
        """.trimIndent()
    )

    /**
     * Runs each statement one by one, outside any transaction. Because of IF NOT EXISTS, a second
     * call leaves existing tables and the index unchanged; it also never alters the columns of a
     * table created earlier.
     */
    suspend fun createSchema(database: WritableSqliteDatabase) {
        CREATE_STATEMENTS.forEach { database.execute(it) }
    }

    /** Write everything [compiled] holds. Idempotent: rerunning replaces the rows for its pivot. */
    suspend fun write(database: WritableSqliteDatabase, compiled: CompiledVersification) {
        // All deletes and inserts happen inside one database.transaction block, so the scope is
        // cleared and refilled as a single unit of work.
        database.transaction {
            val pivotScope = listOf(compiled.meta.profile, compiled.meta.pivotId)
            // The deletes go child first: verse_map references section_map ids, and section_map
            // references the meta key. This removes rows in an order that never leaves a child
            // pointing at a deleted parent.
            database.execute(
                sql = "DELETE FROM verse_map WHERE profile = ? AND pivot_id = ?",
                bindArgs = pivotScope
            )
            // The scope comes from compiled.meta. Section and verse rows are inserted with their
            // own profile and pivotId fields.
            database.execute(
                sql = "DELETE FROM section_map WHERE profile = ? AND pivot_id = ?",
                bindArgs = pivotScope
            )
            // Deleting the meta row and inserting it again, rather than updating it, keeps write
            // the same whether or not a meta row already exists.
            database.execute(
                sql = "DELETE FROM versification_meta WHERE profile = ? AND pivot_id = ?",
                bindArgs = pivotScope
            )
            // The meta row goes in before any section row because section_map's foreign key points
            // at it. Numbers are passed as decimal strings, since every bind argument is a String.
            database.execute(
                sql = """
                    INSERT INTO versification_meta (
                        profile, pivot_id, schema_version, compiled_at_epoch_ms, source_fingerprint
                    ) VALUES (?, ?, ?, ?, ?)
                """.trimIndent(),
                bindArgs = listOf(
                    compiled.meta.profile,
                    compiled.meta.pivotId,
                    compiled.meta.schemaVersion.toString(),
                    compiled.meta.compiledAtEpochMs.toString(),
                    compiled.meta.sourceFingerprint
                )
            )
            // Sections keep their own ids, which verse rows point to through sectionId, so
            // sections must be written before verse maps. A null segment, note or break is written
            // as an empty string rather than SQL NULL, and readSections and addressFromRow treat
            // an empty string as absent. For example, a section with segmentBreak = null stores ''
            // in both break columns.
            compiled.sections.forEach { section ->
                database.execute(
                    sql = """
                        INSERT INTO section_map (
                            id, profile, pivot_id, group_book_number,
                            native_from_book, native_from_chapter, native_from_verse, native_from_segment,
                            native_to_book, native_to_chapter, native_to_verse, native_to_segment,
                            pivot_from_book, pivot_from_chapter, pivot_from_verse, pivot_from_segment,
                            pivot_to_book, pivot_to_chapter, pivot_to_verse, pivot_to_segment,
                            unit_kind, reverse_status, note,
                            break_separator, break_occurrence
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                    bindArgs = listOf(
                        section.id.toString(),
                        section.profile,
                        section.pivotId,
                        section.groupBookNumber.toString(),
                        section.nativeFrom.bookNumber.toString(),
                        section.nativeFrom.chapter.toString(),
                        section.nativeFrom.verse.toString(),
                        section.nativeFrom.segment?.toString().orEmpty(),
                        section.nativeTo.bookNumber.toString(),
                        section.nativeTo.chapter.toString(),
                        section.nativeTo.verse.toString(),
                        section.nativeTo.segment?.toString().orEmpty(),
                        section.pivotFrom.bookNumber.toString(),
                        section.pivotFrom.chapter.toString(),
                        section.pivotFrom.verse.toString(),
                        section.pivotFrom.segment?.toString().orEmpty(),
                        section.pivotTo.bookNumber.toString(),
                        section.pivotTo.chapter.toString(),
                        section.pivotTo.verse.toString(),
                        section.pivotTo.segment?.toString().orEmpty(),
                        section.unitKind.sqlValue(),
                        section.reverseStatus.sqlValue(),
                        section.note.orEmpty(),
                        section.segmentBreak?.separator.orEmpty(),
                        section.segmentBreak?.occurrence?.toString().orEmpty()
                    )
                )
            }
            // fromSegmentStored and toSegmentStored supply the value for the NOT NULL segment
            // columns, and readVerseMaps reads a stored 0 as no segment. Two rows with the same
            // direction and from address in one pivot violate the primary key, and that insert
            // fails inside the transaction.
            compiled.verseMaps.forEach { row ->
                database.execute(
                    sql = """
                        INSERT INTO verse_map (
                            profile, pivot_id, direction,
                            from_book, from_chapter, from_verse, from_segment,
                            to_book, to_chapter, to_verse, to_segment,
                            match_quality, direction_source, section_id
                        ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                    bindArgs = listOf(
                        row.profile,
                        row.pivotId,
                        row.direction.sqlValue(),
                        row.from.bookNumber.toString(),
                        row.from.chapter.toString(),
                        row.from.verse.toString(),
                        row.fromSegmentStored().toString(),
                        row.to.bookNumber.toString(),
                        row.to.chapter.toString(),
                        row.to.verse.toString(),
                        row.toSegmentStored().toString(),
                        row.matchQuality.sqlValue(),
                        row.directionSource.sqlValue(),
                        row.sectionId.toString()
                    )
                )
            }
        }
    }

    /** Reads the recorded source fingerprint; null when there is no meta row or it is empty. */
    suspend fun readSourceFingerprint(
        database: SqliteDatabase,
        profile: String,
        pivotId: String
    ): String? = readMeta(database, profile, pivotId)?.sourceFingerprint?.takeIf { it.isNotEmpty() }

    /**
     * Looks up the meta row by its primary key, so at most one row can match. A missing row gives
     * null. compiled_at_epoch_ms is read as text and parsed, and falls back to 0 when it does not
     * parse as a Long.
     */
    suspend fun readMeta(
        database: SqliteDatabase,
        profile: String,
        pivotId: String
    ): CompiledVersificationMeta? {
        val row = database.query(
            sql = """
                SELECT profile, pivot_id, schema_version, compiled_at_epoch_ms, source_fingerprint
                FROM versification_meta
                WHERE profile = ? AND pivot_id = ?
            """.trimIndent(),
            bindArgs = listOf(profile, pivotId)
        ).singleOrNull() ?: return null
        return CompiledVersificationMeta(
            profile = row.stringAt(0),
            pivotId = row.stringAt(1),
            schemaVersion = row.intAt(2),
            compiledAtEpochMs = row.stringAt(3).toLongOrNull() ?: 0,
            sourceFingerprint = row.stringAt(4)
        )
    }

    /**
     * Reads the rows touching [books] (group-book numbers, either side); null or no positive
     * book reads them all.
     */
    suspend fun readVerseMaps(
        database: SqliteDatabase,
        profile: String,
        pivotId: String,
        books: Set<Int>? = null
    ): List<CompiledVerseMapRow> {
        // Non-positive book numbers are dropped before filtering. For example, books = {0, -3}
        // leaves an empty set, which means no filter and every row of the pivot, the same as
        // passing null.
        val groupBooks = books?.filter { it > 0 }?.toSet().orEmpty()
        val bookFilter = if (groupBooks.isEmpty()) {
            ""
        } else {
            // For books {40, 43}, inList is "?,?" and the clause becomes " AND (from_book IN (?,?)
            // OR to_book IN (?,?))". A row therefore matches when either end lies in one of those
            // books.
            val inList = groupBooks.joinToString(",") { "?" }
            " AND (from_book IN ($inList) OR to_book IN ($inList))"
        }
        // The placeholders must line up with bindArgs: profile and pivot first, then the filter
        // values.
        val bookParams = if (groupBooks.isEmpty()) {
            emptyList()
        } else {
            // The book list is added twice because the IN list appears twice in the SQL. For {40,
            // 43} the extra parameters are ["40", "43", "40", "43"].
            groupBooks.map { it.toString() } + groupBooks.map { it.toString() }
        }
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them. The
        // SELECT list puts direction_source at 9, section_id at 10 and match_quality at 11, and
        // the index numbers in the mapping must match that list, not the table's column order.
        // profile and pivotId are taken from the arguments rather than from the row.
        return database.query(
            sql = """
                SELECT direction, from_book, from_chapter, from_verse, from_segment,
                       to_book, to_chapter, to_verse, to_segment,
                       direction_source, section_id, match_quality
                FROM verse_map
                WHERE profile = ? AND pivot_id = ?$bookFilter
            """.trimIndent(),
            bindArgs = listOf(profile, pivotId) + bookParams
        ).map { row ->
            // A stored segment of 0 means the address has no segment.
            CompiledVerseMapRow(
                profile = profile,
                pivotId = pivotId,
                direction = row.stringAt(0).toDirection(),
                from = VersificationAddress(
                    bookNumber = row.intAt(1),
                    chapter = row.intAt(2),
                    verse = row.intAt(3),
                    segment = row.intAt(4).takeIf { it != 0 }
                ),
                to = VersificationAddress(
                    bookNumber = row.intAt(5),
                    chapter = row.intAt(6),
                    verse = row.intAt(7),
                    segment = row.intAt(8).takeIf { it != 0 }
                ),
                directionSource = row.stringAt(9).toDirectionSource(),
                sectionId = row.intAt(10),
                matchQuality = row.stringAt(11).toMatchQuality()
            )
        }
    }

    /** Reads the `section_map` rows of one profile and pivot, in id order. */
    suspend fun readSections(
        database: SqliteDatabase,
        profile: String,
        pivotId: String
    ): List<CompiledSectionMapRow> {
        // Orders the rows by id, so callers get sections in their stored id order. Each of the
        // four addresses is read by addressFromRow from four consecutive columns starting at 2, 6,
        // 10 and 14.
        return database.query(
            sql = """
                SELECT id, group_book_number,
                       native_from_book, native_from_chapter, native_from_verse, native_from_segment,
                       native_to_book, native_to_chapter, native_to_verse, native_to_segment,
                       pivot_from_book, pivot_from_chapter, pivot_from_verse, pivot_from_segment,
                       pivot_to_book, pivot_to_chapter, pivot_to_verse, pivot_to_segment,
                       unit_kind, reverse_status, note,
                       break_separator, break_occurrence
                FROM section_map
                WHERE profile = ? AND pivot_id = ?
                ORDER BY id
            """.trimIndent(),
            bindArgs = listOf(profile, pivotId)
        ).map { row ->
            val separator = row.stringAt(21).takeIf { it.isNotEmpty() }
            // occurrence is read as a string so that the empty string written for a null break can
            // be told apart from a number.
            val occurrence = row.stringAt(22)
            // A segment break is rebuilt only when the separator and the occurrence are both
            // non-empty. A separator that was written as an empty string therefore reads back as
            // no break.
            CompiledSectionMapRow(
                id = row.intAt(0),
                profile = profile,
                pivotId = pivotId,
                groupBookNumber = row.intAt(1),
                nativeFrom = row.addressFromRow(2, 3, 4, 5),
                nativeTo = row.addressFromRow(6, 7, 8, 9),
                pivotFrom = row.addressFromRow(10, 11, 12, 13),
                pivotTo = row.addressFromRow(14, 15, 16, 17),
                unitKind = row.stringAt(18).toUnitKind(),
                reverseStatus = row.stringAt(19).toReverseStatus(),
                note = row.stringAt(20).takeIf { it.isNotEmpty() },
                segmentBreak = if (separator != null && occurrence.isNotEmpty()) {
                    // toInt throws NumberFormatException if a non-empty occurrence is not a
                    // decimal integer.
                    VersificationSegmentBreak(separator, occurrence.toInt())
                } else {
                    // Either column being empty means no segment break, matching the empty strings
                    // write stores for a null segmentBreak.
                    null
                }
            )
        }
    }

    /**
     * The arguments are column indexes. The segment is read as text: an empty string, or text that
     * does not parse as an Int, becomes null. This differs from verse_map, where a stored 0 means
     * no segment.
     */
    private fun SqliteRow.addressFromRow(
        book: Int,
        chapter: Int,
        verse: Int,
        segment: Int
    ): VersificationAddress = VersificationAddress(
        bookNumber = intAt(book),
        chapter = intAt(chapter),
        verse = intAt(verse),
        segment = stringAt(segment).takeIf { it.isNotEmpty() }?.toIntOrNull()
    )

    /**
     * Each sqlValue text must match the reader's when branches exactly. Renaming a stored value
     * would make rows already in the database throw when they are read.
     */
    private fun VersificationUnitKind.sqlValue(): String = when (this) {
        VersificationUnitKind.VERSE -> "verse"
        VersificationUnitKind.SEGMENT -> "segment"
    }

    /**
     * These texts are the same as those of the direction-source mapper below, but they are written
     * only to section_map.reverse_status and read back by toReverseStatus.
     */
    private fun SectionReverseStatus.sqlValue(): String = when (this) {
        SectionReverseStatus.GENERATED_INVERSE -> "generated_inverse"
        SectionReverseStatus.EXPLICIT -> "explicit"
        SectionReverseStatus.UNAVAILABLE -> "unavailable"
    }

    /**
     * Unknown text throws IllegalStateException from error(), so a single bad unit_kind fails the
     * whole readSections call.
     */
    private fun String.toUnitKind(): VersificationUnitKind = when (this) {
        "verse" -> VersificationUnitKind.VERSE
        "segment" -> VersificationUnitKind.SEGMENT
        else -> error("Unknown section_map.unit_kind: $this")
    }

    /**
     * Unknown text throws IllegalStateException, which aborts reading every section of the pivot.
     */
    private fun String.toReverseStatus(): SectionReverseStatus = when (this) {
        "explicit" -> SectionReverseStatus.EXPLICIT
        "unavailable" -> SectionReverseStatus.UNAVAILABLE
        "generated_inverse" -> SectionReverseStatus.GENERATED_INVERSE
        else -> error("Unknown section_map.reverse_status: $this")
    }

    /**
     * The direction text is part of verse_map's primary key and of its to-side index, so the two
     * directions are stored and looked up as separate rows.
     */
    private fun VersificationAlignmentDirection.sqlValue(): String = when (this) {
        VersificationAlignmentDirection.NATIVE_TO_PIVOT -> "native_to_pivot"
        VersificationAlignmentDirection.PIVOT_TO_NATIVE -> "pivot_to_native"
    }

    /**
     * The five texts here are exactly the five that toDirectionSource accepts.
     */
    private fun VersificationAlignmentDirectionSource.sqlValue(): String = when (this) {
        VersificationAlignmentDirectionSource.EXPLICIT -> "explicit"
        VersificationAlignmentDirectionSource.GENERATED_INVERSE -> "generated_inverse"
        VersificationAlignmentDirectionSource.IDENTITY -> "identity"
        VersificationAlignmentDirectionSource.APPROXIMATE -> "approximate"
        VersificationAlignmentDirectionSource.UNAVAILABLE -> "unavailable"
    }

    /**
     * Any text other than the two direction values throws while readVerseMaps maps rows, so the
     * call returns no partial list.
     */
    private fun String.toDirection(): VersificationAlignmentDirection = when (this) {
        "native_to_pivot" -> VersificationAlignmentDirection.NATIVE_TO_PIVOT
        "pivot_to_native" -> VersificationAlignmentDirection.PIVOT_TO_NATIVE
        else -> error("Unknown verse_map.direction: $this")
    }

    /**
     * Reverses the direction-source sqlValue mapper. Any text outside its five values throws
     * IllegalStateException.
     */
    private fun String.toDirectionSource(): VersificationAlignmentDirectionSource = when (this) {
        "explicit" -> VersificationAlignmentDirectionSource.EXPLICIT
        "generated_inverse" -> VersificationAlignmentDirectionSource.GENERATED_INVERSE
        "identity" -> VersificationAlignmentDirectionSource.IDENTITY
        "approximate" -> VersificationAlignmentDirectionSource.APPROXIMATE
        "unavailable" -> VersificationAlignmentDirectionSource.UNAVAILABLE
        else -> error("Unknown verse_map.direction_source: $this")
    }

    /**
     * Only EXACT and UNMAPPED can be written. Any other quality throws here, in the middle of
     * write's transaction, while the verse-map rows are being inserted.
     */
    private fun VersificationAlignmentMatchQuality.sqlValue(): String = when (this) {
        VersificationAlignmentMatchQuality.EXACT -> "exact"
        VersificationAlignmentMatchQuality.UNMAPPED -> "unmapped"
        else -> error("verse_map stores only exact / unmapped rows, not $this")
    }

    /**
     * Accepts only the two texts its sqlValue counterpart writes, and throws on anything else.
     */
    private fun String.toMatchQuality(): VersificationAlignmentMatchQuality = when (this) {
        "exact" -> VersificationAlignmentMatchQuality.EXACT
        "unmapped" -> VersificationAlignmentMatchQuality.UNMAPPED
        else -> error("Unknown verse_map.match_quality: $this")
    }
}
