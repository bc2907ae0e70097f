/*
 * Turns a versification document into flat section rows and per-unit verse-map rows for one
 * profile against the KJV+ pivot. compileYaml parses the text and hands the result to compile.
 * compile checks the schema version and the ids, then walks each book group's sections, numbering
 * them and dispatching Shape A, Shape B or no-counterpart sources to their own compilers. All
 * compilers share one coverage map, keyed by direction and source unit, through addVerseRow: exact
 * repeats are dropped, while a unit sent to two different targets in one direction fails the whole
 * compile. Identity guards are added only after every section is done, and any broken rule raises
 * VersificationCompileException instead of returning a partial result.
 */
package ua.fenvovan.mp.domain.bible.versification

import java.util.Locale

/**
 * Compiles a validated versification YAML document into explicit section and verse-map rows,
 * including guard rows for units declared as having no counterpart.
 */
object VersificationCompiler {
    /**
     * Only documents whose schema_version equals this value compile; compile rejects every other
     * value before it looks at ids or mappings.
     */
    private const val SUPPORTED_SCHEMA_VERSION = 1

    /**
     * Parsing happens first, so a YAML syntax or shape error surfaces from the parser before any
     * compile rule is checked. The profile comes from the caller, for instance from
     * profileIdFromYamlFileName, not from the document.
     */
    fun compileYaml(
        yaml: String,
        profile: String,
        bookResolver: VersificationBookResolver,
        compiledAtEpochMs: Long,
    ): CompiledVersification =
        compile(VersificationYamlParser.parse(yaml), profile, bookResolver, compiledAtEpochMs)

    /** Derives the profile id from a versification YAML file name by stripping its suffix (`UKR.yaml` → `UKR`). */
    fun profileIdFromYamlFileName(fileName: String): String {
        // Backslashes become slashes first, so both path styles reduce to the bare file name, e.g.
        // `conf\maps\UKR.yaml` gives `UKR.yaml`. As a result the stem never contains a slash,
        // which validateProfileId would reject.
        val base = fileName.replace('\\', '/').substringAfterLast('/')
        // The longer suffixes are tested before plain `.yaml`; otherwise `UKR.versification.yaml`
        // would yield `UKR.versification`. Matching is case-insensitive but the stem keeps its
        // original case, so `Ukr.Numbering.YAML` gives `Ukr`.
        val stem = when {
            base.lowercase(Locale.ROOT).endsWith(".versification.yaml") ->
                base.dropLast(".versification.yaml".length)
            base.lowercase(Locale.ROOT).endsWith(".numbering.yaml") ->
                base.dropLast(".numbering.yaml".length)
            base.lowercase(Locale.ROOT).endsWith(".yaml") ->
                base.dropLast(".yaml".length)
            else -> throw VersificationCompileException(
                "Versification YAML file name must end with .yaml, .versification.yaml, or .numbering.yaml: $fileName",
            )
        }
        // A name that is only a suffix, such as `.yaml` or `  .numbering.yaml`, leaves an empty or
        // whitespace stem and is rejected here rather than producing a blank profile.
        if (stem.isBlank()) {
            throw VersificationCompileException(
                "Empty profile id from versification YAML file name: $fileName",
            )
        }
        return stem
    }

    fun compile(
        document: VersificationDocument,
        profile: String,
        bookResolver: VersificationBookResolver,
        compiledAtEpochMs: Long,
    ): CompiledVersification {
        if (document.schemaVersion != SUPPORTED_SCHEMA_VERSION) {
            throw VersificationCompileException("Unsupported schema_version: ${document.schemaVersion}")
        }
        validateProfileId(profile, field = "profile")
        // The pivot id is checked against the character rules before its value is compared, so a
        // malformed pivot is reported as invalid rather than unknown.
        validateProfileId(document.pivotId, field = "pivot_id")
        // Only the KJV+ pivot is accepted; every row produced below copies this pivot id.
        if (document.pivotId != "KJV+") {
            throw VersificationCompileException("Unknown pivot_id: ${document.pivotId}")
        }

        val sections = mutableListOf<CompiledSectionMapRow>()
        val verseMappings = mutableListOf<CompiledVerseMapRow>()
        // Shared by every section compiler. It maps a direction plus source unit to the row that
        // already covers it, so overlaps are detected across sections and groups, not only within
        // one section.
        val initialCoverage = mutableMapOf<CoverageKey, CompiledVerseMapRow>()
        // Units intentionally absent from a side; the identity guards are derived from these.
        val declaredUnmapped = mutableListOf<CompiledVerseMapRow>()
        // Section ids run from 1 across all groups, in processing order; every verse row of a
        // section carries the same id.
        var nextSectionId = 1

        // Groups and their sections are handled in the iteration order of document.mappings, which
        // fixes both the section ids and the order of the verse rows.
        for ((groupAbbreviation, groupSections) in document.mappings) {
            // The group key is resolved once and passed down as the book context for every
            // reference in that group.
            val groupBookNumber = bookResolver.requireBookNumber(groupAbbreviation)
            for (source in groupSections) {
                // The id is taken before dispatch, so each source uses exactly one id; a failing
                // source aborts the compile, so no gap in the numbering can reach the result.
                val sectionId = nextSectionId++
                when (source) {
                    is VersificationSectionSource.ShapeA ->
                        compileShapeA(
                            document,
                            profile,
                            bookResolver,
                            groupAbbreviation,
                            groupBookNumber,
                            sectionId,
                            source,
                            sections,
                            verseMappings,
                            initialCoverage,
                        )
                    is VersificationSectionSource.ShapeB ->
                        compileShapeB(
                            document,
                            profile,
                            bookResolver,
                            groupAbbreviation,
                            groupBookNumber,
                            sectionId,
                            source,
                            sections,
                            verseMappings,
                            initialCoverage,
                        )
                    is VersificationSectionSource.NoCounterpart ->
                        compileNoCounterpart(
                            document,
                            profile,
                            bookResolver,
                            groupAbbreviation,
                            groupBookNumber,
                            sectionId,
                            source,
                            sections,
                            verseMappings,
                            initialCoverage,
                            declaredUnmapped,
                        )
                }
            }
        }

        // Guards must run after all sections. Run per section, a guard could be followed by a
        // later explicit mapping for the same unit and direction, which would then collide with it
        // and throw as an overlap; run here, guards skip anything already covered.
        emitIdentityGuards(document, profile, declaredUnmapped, initialCoverage, verseMappings)

        // Rows are returned in emission order: section rows by id, verse rows section by section,
        // then all guard rows at the end.
        return CompiledVersification(
            meta = CompiledVersificationMeta(
                profile = profile,
                pivotId = document.pivotId,
                schemaVersion = document.schemaVersion,
                compiledAtEpochMs = compiledAtEpochMs,
            ),
            sections = sections,
            verseMaps = verseMappings,
        )
    }

    /**
     * Compiles a one-to-one section: both sides must expand to the same number of units at the
     * same level, and unit i of the native range pairs with unit i of the pivot range. Each pair
     * yields an explicit native-to-pivot row and a generated pivot-to-native row. For example,
     * native 3:1-3 against pivot 3:2-4 gives 3:1→3:2, 3:2→3:3 and 3:3→3:4 plus the three inverses,
     * six rows in all.
     */
    private fun compileShapeA(
        document: VersificationDocument,
        profileId: String,
        bookResolver: VersificationBookResolver,
        groupAbbreviation: String,
        groupBookNumber: Int,
        sectionId: Int,
        source: VersificationSectionSource.ShapeA,
        sections: MutableList<CompiledSectionMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
    ) {
        val nativeRange = VersificationYamlReferenceParser.parseRange(
            source.native,
            groupBookNumber,
            groupAbbreviation,
            bookResolver,
        )
        val pivotRange = VersificationYamlReferenceParser.parseRange(
            source.pivot,
            groupBookNumber,
            groupAbbreviation,
            bookResolver,
        )
        // Pairing is by position only, so both sides must be verse-level or both must be
        // segment-level.
        if (nativeRange.isSegmentLevel != pivotRange.isSegmentLevel) {
            throw VersificationCompileException(
                "Shape A mixes verse-level and segment-level sides (${source.native} / ${source.pivot})",
            )
        }
        val nativeUnits = VersificationUnitExpander.expand(nativeRange)
        val pivotUnits = VersificationUnitExpander.expand(pivotRange)
        // Counts are compared before emptiness, so two empty sides pass this check and are stopped
        // by the next one.
        if (nativeUnits.size != pivotUnits.size) {
            throw VersificationCompileException(
                "Shape A requires equal unit counts (native ${nativeUnits.size} vs pivot ${pivotUnits.size}): " +
                    "${source.native} / ${source.pivot}",
            )
        }
        if (nativeUnits.isEmpty()) {
            throw VersificationCompileException("Shape A produced no units")
        }
        // The break is checked against the native side only; validatedSegmentBreak holds the
        // single-point, segment ≥ 2 rule.
        val segmentBreak = validatedSegmentBreak(source.segmentBreak, nativeRange)
        val unitKind = if (nativeRange.isSegmentLevel) {
            VersificationUnitKind.SEGMENT
        } else {
            VersificationUnitKind.VERSE
        }
        // The section row stores only the range endpoints, and the per-unit detail lives in the
        // verse rows. Shape A always records its reverse as a generated inverse.
        sections.add(
            CompiledSectionMapRow(
                id = sectionId,
                profile = profileId,
                pivotId = document.pivotId,
                groupBookNumber = groupBookNumber,
                nativeFrom = nativeRange.start,
                nativeTo = nativeRange.end,
                pivotFrom = pivotRange.start,
                pivotTo = pivotRange.end,
                unitKind = unitKind,
                reverseStatus = SectionReverseStatus.GENERATED_INVERSE,
                note = source.note,
                segmentBreak = segmentBreak,
            ),
        )
        for ((nativeUnit, pivotUnit) in nativeUnits.zip(pivotUnits)) {
            addVerseRow(
                initialCoverage,
                verseMappings,
                CompiledVerseMapRow(
                    profile = profileId,
                    pivotId = document.pivotId,
                    direction = VersificationAlignmentDirection.NATIVE_TO_PIVOT,
                    from = nativeUnit,
                    to = pivotUnit,
                    directionSource = VersificationAlignmentDirectionSource.EXPLICIT,
                    sectionId = sectionId,
                ),
            )
            // The inverse also goes through addVerseRow. As a result, two Shape A sections that
            // send different native units to the same pivot unit fail as an overlap in the
            // pivot-to-native direction.
            addVerseRow(
                initialCoverage,
                verseMappings,
                CompiledVerseMapRow(
                    profile = profileId,
                    pivotId = document.pivotId,
                    direction = VersificationAlignmentDirection.PIVOT_TO_NATIVE,
                    from = pivotUnit,
                    to = nativeUnit,
                    directionSource = VersificationAlignmentDirectionSource.GENERATED_INVERSE,
                    sectionId = sectionId,
                ),
            )
        }
    }

    /**
     * Compiles a section whose two directions are stated separately and may be many-to-one or
     * one-to-many. native_to_pivot is required. pivot_to_native is optional; when it is absent, no
     * reverse rows are written and the section is marked UNAVAILABLE rather than receiving
     * generated inverses. References here may name a whole chapter implicitly, which the other
     * section kinds do not allow.
     */
    private fun compileShapeB(
        document: VersificationDocument,
        profileId: String,
        bookResolver: VersificationBookResolver,
        groupAbbreviation: String,
        groupBookNumber: Int,
        sectionId: Int,
        source: VersificationSectionSource.ShapeB,
        sections: MutableList<CompiledSectionMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
    ) {
        val nativeToPivotFrom = VersificationYamlReferenceParser.parseRange(
            source.nativeToPivot.from,
            groupBookNumber,
            groupAbbreviation,
            bookResolver,
            allowImplicitFullChapter = true,
        )
        val nativeToPivotTo = VersificationYamlReferenceParser.parseRange(
            source.nativeToPivot.to,
            groupBookNumber,
            groupAbbreviation,
            bookResolver,
            allowImplicitFullChapter = true,
        )
        // Only a verse-level from onto a segment-level to is refused; equal levels, or a
        // segment-level from onto a verse-level to, are accepted.
        if (!nativeToPivotFrom.isSegmentLevel && nativeToPivotTo.isSegmentLevel) {
            throw VersificationCompileException(
                "Shape B cannot map verse-level from onto segment-level to",
            )
        }
        val nativeToPivotFromUnits = VersificationUnitExpander.expand(nativeToPivotFrom)
        val nativeToPivotToUnits = VersificationUnitExpander.expand(nativeToPivotTo)
        emitDirectionPairs(
            from = nativeToPivotFromUnits,
            to = nativeToPivotToUnits,
            direction = VersificationAlignmentDirection.NATIVE_TO_PIVOT,
            directionSource = VersificationAlignmentDirectionSource.EXPLICIT,
            document = document,
            profileId = profileId,
            sectionId = sectionId,
            initialCoverage = initialCoverage,
            verseMappings = verseMappings,
            context = "native_to_pivot",
        )

        // The reverse block gets no level check like the one above; emitDirectionPairs checks only
        // its lengths.
        val reverseStatus = if (source.pivotToNative == null) {
            SectionReverseStatus.UNAVAILABLE
        } else {
            val pivotToNativeFrom = VersificationYamlReferenceParser.parseRange(
                source.pivotToNative.from,
                groupBookNumber,
                groupAbbreviation,
                bookResolver,
                allowImplicitFullChapter = true,
            )
            val pivotToNativeTo = VersificationYamlReferenceParser.parseRange(
                source.pivotToNative.to,
                groupBookNumber,
                groupAbbreviation,
                bookResolver,
                allowImplicitFullChapter = true,
            )
            emitDirectionPairs(
                from = VersificationUnitExpander.expand(pivotToNativeFrom),
                to = VersificationUnitExpander.expand(pivotToNativeTo),
                direction = VersificationAlignmentDirection.PIVOT_TO_NATIVE,
                directionSource = VersificationAlignmentDirectionSource.EXPLICIT,
                document = document,
                profileId = profileId,
                sectionId = sectionId,
                initialCoverage = initialCoverage,
                verseMappings = verseMappings,
                context = "pivot_to_native",
            )
            SectionReverseStatus.EXPLICIT
        }

        // The kind follows the native_to_pivot sides alone: VERSE only when both are verse-level,
        // SEGMENT when either is segment-level.
        val unitKind = if (!nativeToPivotFrom.isSegmentLevel && !nativeToPivotTo.isSegmentLevel) {
            VersificationUnitKind.VERSE
        } else {
            VersificationUnitKind.SEGMENT
        }
        // Unlike Shape A, the section row is added after its verse rows. Its endpoints come from
        // native_to_pivot, and its from range also carries the break check.
        sections.add(
            CompiledSectionMapRow(
                id = sectionId,
                profile = profileId,
                pivotId = document.pivotId,
                groupBookNumber = groupBookNumber,
                nativeFrom = nativeToPivotFrom.start,
                nativeTo = nativeToPivotFrom.end,
                pivotFrom = nativeToPivotTo.start,
                pivotTo = nativeToPivotTo.end,
                unitKind = unitKind,
                reverseStatus = reverseStatus,
                note = source.note,
                segmentBreak = validatedSegmentBreak(source.segmentBreak, nativeToPivotFrom),
            ),
        )
    }

    /**
     * Compiles a native_only or pivot_only section. Every unit of the range gets an explicit
     * UNMAPPED row that points at the NO_COUNTERPART sentinel, in the direction leaving that side,
     * and the same row is queued in declaredUnmapped for the later guard pass. For example,
     * native_only 5:3-4 yields native-to-pivot rows 5:3→none and 5:4→none.
     */
    private fun compileNoCounterpart(
        document: VersificationDocument,
        profileId: String,
        bookResolver: VersificationBookResolver,
        groupAbbreviation: String,
        groupBookNumber: Int,
        sectionId: Int,
        source: VersificationSectionSource.NoCounterpart,
        sections: MutableList<CompiledSectionMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
        declaredUnmapped: MutableList<CompiledVerseMapRow>,
    ) {
        // The YAML field name is used only in error messages.
        val fieldName = when (source.side) {
            VersificationSectionSource.NoCounterpart.Side.NATIVE -> "native_only"
            VersificationSectionSource.NoCounterpart.Side.PIVOT -> "pivot_only"
        }
        val range = VersificationYamlReferenceParser.parseRange(
            source.range,
            groupBookNumber,
            groupAbbreviation,
            bookResolver,
        )
        // Only the start of the range is compared with the group book.
        if (range.start.bookNumber != groupBookNumber) {
            throw VersificationCompileException(
                "$fieldName must stay in the group book $groupAbbreviation: ${source.range}",
            )
        }
        // pivot_only may not carry a break, while native_only still goes through
        // validatedSegmentBreak below.
        if (source.side == VersificationSectionSource.NoCounterpart.Side.PIVOT && source.segmentBreak != null) {
            throw VersificationCompileException(
                "break is not allowed on pivot_only (${source.range})",
            )
        }
        val units = VersificationUnitExpander.expand(range)
        if (units.isEmpty()) {
            throw VersificationCompileException("$fieldName produced no units: ${source.range}")
        }
        val sentinel = CompiledVerseMapRow.NO_COUNTERPART
        val segmentBreak = when (source.side) {
            VersificationSectionSource.NoCounterpart.Side.NATIVE ->
                validatedSegmentBreak(source.segmentBreak, range)
            VersificationSectionSource.NoCounterpart.Side.PIVOT -> null
        }
        // The side without a counterpart gets the sentinel as both endpoints, so the section row
        // still has all four endpoints filled.
        sections.add(
            CompiledSectionMapRow(
                id = sectionId,
                profile = profileId,
                pivotId = document.pivotId,
                groupBookNumber = groupBookNumber,
                nativeFrom = when (source.side) {
                    VersificationSectionSource.NoCounterpart.Side.NATIVE -> range.start
                    VersificationSectionSource.NoCounterpart.Side.PIVOT -> sentinel
                },
                nativeTo = when (source.side) {
                    VersificationSectionSource.NoCounterpart.Side.NATIVE -> range.end
                    VersificationSectionSource.NoCounterpart.Side.PIVOT -> sentinel
                },
                pivotFrom = when (source.side) {
                    VersificationSectionSource.NoCounterpart.Side.NATIVE -> sentinel
                    VersificationSectionSource.NoCounterpart.Side.PIVOT -> range.start
                },
                pivotTo = when (source.side) {
                    VersificationSectionSource.NoCounterpart.Side.NATIVE -> sentinel
                    VersificationSectionSource.NoCounterpart.Side.PIVOT -> range.end
                },
                unitKind = if (range.isSegmentLevel) {
                    VersificationUnitKind.SEGMENT
                } else {
                    VersificationUnitKind.VERSE
                },
                reverseStatus = SectionReverseStatus.GENERATED_INVERSE,
                note = source.note,
                segmentBreak = segmentBreak,
            ),
        )
        for (unit in units) {
            val row = when (source.side) {
                VersificationSectionSource.NoCounterpart.Side.NATIVE -> CompiledVerseMapRow(
                    profile = profileId,
                    pivotId = document.pivotId,
                    direction = VersificationAlignmentDirection.NATIVE_TO_PIVOT,
                    from = unit,
                    to = sentinel,
                    directionSource = VersificationAlignmentDirectionSource.EXPLICIT,
                    sectionId = sectionId,
                    matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                )
                VersificationSectionSource.NoCounterpart.Side.PIVOT -> CompiledVerseMapRow(
                    profile = profileId,
                    pivotId = document.pivotId,
                    direction = VersificationAlignmentDirection.PIVOT_TO_NATIVE,
                    from = unit,
                    to = sentinel,
                    directionSource = VersificationAlignmentDirectionSource.EXPLICIT,
                    sectionId = sectionId,
                    matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                )
            }
            // If the same unit was already declared to the sentinel in this direction, addVerseRow
            // silently keeps the first row, yet the row is still queued here; the guard pass copes
            // with that duplicate through its coverage check.
            addVerseRow(initialCoverage, verseMappings, row)
            declaredUnmapped.add(row)
        }
    }

    /**
     * For every unit declared without a counterpart (`native_only` / `pivot_only`), adds an unmapped
     * row for the same unit in the opposite direction, unless that direction already covers it.
     */
    private fun emitIdentityGuards(
        document: VersificationDocument,
        profileId: String,
        declaredUnmapped: List<CompiledVerseMapRow>,
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
    ) {
        for (row in declaredUnmapped) {
            val opposite = when (row.direction) {
                VersificationAlignmentDirection.NATIVE_TO_PIVOT -> VersificationAlignmentDirection.PIVOT_TO_NATIVE
                VersificationAlignmentDirection.PIVOT_TO_NATIVE -> VersificationAlignmentDirection.NATIVE_TO_PIVOT
            }
            // The key pairs the opposite direction with the declared unit's own coordinates. So
            // native_only 5:3 checks whether any pivot-to-native row already starts at 5:3, and
            // nothing is added if one does.
            val key = CoverageKey(
                direction = opposite,
                book = row.from.bookNumber,
                chapter = row.from.chapter,
                verse = row.from.verse,
                segment = row.fromSegmentStored(),
            )
            if (initialCoverage.containsKey(key)) continue
            // The guard inherits the declaring row's section id and is marked as a generated
            // inverse, not as explicit.
            val guard = CompiledVerseMapRow(
                profile = profileId,
                pivotId = document.pivotId,
                direction = opposite,
                from = row.from,
                to = CompiledVerseMapRow.NO_COUNTERPART,
                directionSource = VersificationAlignmentDirectionSource.GENERATED_INVERSE,
                sectionId = row.sectionId,
                matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
            )
            // Recording the guard in coverage stops a second guard for the same key when a unit
            // was queued twice.
            initialCoverage[key] = guard
            verseMappings.add(guard)
        }
    }

    /**
     * Returns the break unchanged when it is allowed and null when none was given; it never alters
     * the value. Allowed means the native range is a single segment-level point with a segment
     * number of at least 2. So 3:4.2 passes, 3:4.1 fails, and 3:4.2-3:4.3 or a verse-level 3:4
     * fail as not a single segment point.
     */
    private fun validatedSegmentBreak(
        segmentBreak: VersificationSegmentBreak?,
        nativeRange: VersificationRange,
    ): VersificationSegmentBreak? {
        if (segmentBreak == null) return null
        // The error text shows the whole range when it spans more than one unit.
        if (!nativeRange.isSegmentLevel || nativeRange.start != nativeRange.end) {
            throw VersificationCompileException(
                "break requires a single native segment point " +
                    "(got ${nativeRange.start.toDisplayString()}${
                        if (nativeRange.start != nativeRange.end) "-${nativeRange.end.toDisplayString()}" else ""
                    })",
            )
        }
        // A segment-level point with no segment number is rejected with the same requirement
        // wording.
        val segment = nativeRange.start.segment
            ?: throw VersificationCompileException(
                "break requires a native segment number >= 2",
            )
        if (segment < 2) {
            throw VersificationCompileException(
                "break is only allowed for native segment >= 2 (got .$segment)",
            )
        }
        return segmentBreak
    }

    /**
     * Writes one direction of a Shape B section and accepts three length patterns. Equal non-empty
     * lists pair by position. Many sources onto one target all map to that target. One source onto
     * many targets maps only to the first target, leaving the others without a row in this
     * direction. Any other mix, such as an empty side or 2 onto 3, throws, with context naming the
     * YAML block.
     */
    private fun emitDirectionPairs(
        from: List<VersificationAddress>,
        to: List<VersificationAddress>,
        direction: VersificationAlignmentDirection,
        directionSource: VersificationAlignmentDirectionSource,
        document: VersificationDocument,
        profileId: String,
        sectionId: Int,
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
        context: String,
    ) {
        when {
            // A 1-to-1 pair lands here, because this branch is tested before the many/one
            // branches.
            from.size == to.size && from.isNotEmpty() -> {
                for ((source, target) in from.zip(to)) {
                    addVerseRow(
                        initialCoverage,
                        verseMappings,
                        CompiledVerseMapRow(
                            profileId,
                            document.pivotId,
                            direction,
                            source,
                            target,
                            directionSource,
                            sectionId = sectionId,
                        ),
                    )
                }
            }
            from.size > 1 && to.size == 1 -> {
                val target = to.single()
                for (source in from) {
                    addVerseRow(
                        initialCoverage,
                        verseMappings,
                        CompiledVerseMapRow(
                            profileId,
                            document.pivotId,
                            direction,
                            source,
                            target,
                            directionSource,
                            sectionId = sectionId,
                        ),
                    )
                }
            }
            // For example, from [4:1] to [4:1, 4:2] writes the single row 4:1→4:1.
            from.size == 1 && to.size > 1 -> {
                val source = from.single()
                val target = to.first()
                addVerseRow(
                    initialCoverage,
                    verseMappings,
                    CompiledVerseMapRow(
                        profileId,
                        document.pivotId,
                        direction,
                        source,
                        target,
                        directionSource,
                        sectionId = sectionId,
                    ),
                )
            }
            else ->
                throw VersificationCompileException(
                    "Unsupported $context length combination (from ${from.size} to ${to.size})",
                )
        }
    }

    /**
     * Gate for every section row written by the compilers above; guards write to coverage
     * directly. It allows at most one row per direction and source unit. A repeat with the same
     * target address and target segment is dropped, while a repeat with any other target throws,
     * naming the direction and source unit.
     */
    private fun addVerseRow(
        initialCoverage: MutableMap<CoverageKey, CompiledVerseMapRow>,
        verseMappings: MutableList<CompiledVerseMapRow>,
        row: CompiledVerseMapRow,
    ) {
        val key = CoverageKey(
            direction = row.direction,
            book = row.from.bookNumber,
            chapter = row.from.chapter,
            verse = row.from.verse,
            segment = row.fromSegmentStored(),
        )
        val existing = initialCoverage[key]
        if (existing != null) {
            if (existing.to == row.to && existing.toSegmentStored() == row.toSegmentStored()) {
                return
            }
            throw VersificationCompileException(
                "Overlapping coverage for ${row.direction} ${row.from.bookNumber}:${row.from.toDisplayString()}",
            )
        }
        initialCoverage[key] = row
        verseMappings.add(row)
    }

    /**
     * Accepts ids that start with a letter and contain no control characters, no slashes, no run
     * of two whitespace characters and no trailing whitespace; the first-letter rule already
     * excludes leading whitespace. So `KJV+` and `UKR 2` pass, while `UKR  2`, `UKR `, `2UKR` and
     * `a/b` fail.
     */
    private fun validateProfileId(id: String, field: String) {
        if (id.isEmpty() || !id.first().isLetter() ||
            id.any { ch ->
                ch.isISOControl() || ch == '/' || ch == '\\'
            } ||
            id.zipWithNext().any { (a, b) -> a.isWhitespace() && b.isWhitespace() } ||
            id.last().isWhitespace()
        ) {
            throw VersificationCompileException("Invalid $field id: $id")
        }
    }

    /**
     * Key for the coverage map. As a data class it compares all five fields, so the same unit in
     * opposite directions, or two differing stored segments of one verse, are distinct keys.
     */
    private data class CoverageKey(
        val direction: VersificationAlignmentDirection,
        val book: Int,
        val chapter: Int,
        val verse: Int,
        val segment: Int,
    )
}
