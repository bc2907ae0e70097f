/*
 * Converts a reference from one versification profile to another in two legs. toPivot maps the
 * source onto the pivot address, and fromPivot maps that address onto the target profile. Each leg
 * asks the lookup through resolveHit, and when it has no profile id or finds no row it keeps the
 * coordinates unchanged as IDENTITY. convert merges the two legs' match quality and direction
 * source by fixed precedence. Every failure yields the source coordinates relabelled with the
 * target id, marked UNMAPPED and UNAVAILABLE. Segments are nullable on references and stored as 0
 * in lookup rows.
 */
package ua.fenvovan.mp.domain.bible.versification

/**
 * Converts verse coordinates between two versification profiles.
 *
 * routing:
 * - [pivotBookNumbers] is the pivot book set. Convert is only attempted for
 *   source refs whose book is inside this set.
 * - [pivotId] is a label carried on translated coordinates; it defaults to `"KJV+"`.
 * - The aligner does not read the target translation's storage to answer a
 *   convert. It walks source-to-pivot, then pivot-to-target, using
 *   directional alignment rows for the caller-supplied profiles.
 */
class VersificationAligner(
    private val pivotBookNumbers: Set<Int>,
    private val lookup: VersificationAlignmentLookup = EmptyVersificationAlignmentLookup,
    private val pivotId: String = "KJV+",
) {
    /**
     * Returns a mapped reference with merged diagnostics, or the source reference relabelled to
     * the target id when either leg fails or the result is APPROXIMATE and allowApproximate is
     * false.
     */
    fun convert(
        source: BibleReferenceNative,
        sourceVersificationId: String?,
        targetVersificationId: String?,
        allowApproximate: Boolean = false,
    ): VersificationAlignmentResult<BibleReferenceNative> {
        // Source book outside the pivot's scope: do not attempt cross-versification.
        // Callers receive the original reference rewritten to the target profile
        // with UNMAPPED diagnostics.
        if (source.bookNumber !in pivotBookNumbers) {
            return VersificationAlignmentResult(
                reference = source.withVersificationId(targetVersificationId),
                matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                directionSource = VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        }

        // The pivot reference is null only when the book is outside the set or the lookup returned
        // an unmapped row; either case ends in the UNMAPPED fallback below.
        val pivot = toPivot(source, sourceVersificationId)
        val pivotAddr = pivot.reference
            ?: return VersificationAlignmentResult(
                reference = source.withVersificationId(targetVersificationId),
                matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                directionSource = VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        // toPivot stamps its result with this aligner's pivotId in every branch, so fromPivot's
        // pivotId check passes on this path.
        val native = fromPivot(pivotAddr, targetVersificationId)
        // For example, EXACT and IDENTITY merge to EXACT, and PARTIAL and APPROXIMATE merge to
        // APPROXIMATE.
        val matchQuality = combineMatchQuality(pivot.matchQuality, native.matchQuality)
        // Only APPROXIMATE is rejected here. A merged UNMAPPED comes with a null native reference
        // and is caught by the elvis return below.
        if (!allowApproximate && matchQuality == VersificationAlignmentMatchQuality.APPROXIMATE) {
            return VersificationAlignmentResult(
                reference = source.withVersificationId(targetVersificationId),
                matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                directionSource = VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        }

        // If the target leg hit an unmapped row, the inner return exits convert before this result
        // is built.
        return VersificationAlignmentResult(
            reference = native.reference
                ?: return VersificationAlignmentResult(
                    reference = source.withVersificationId(targetVersificationId),
                    matchQuality = VersificationAlignmentMatchQuality.UNMAPPED,
                    directionSource = VersificationAlignmentDirectionSource.UNAVAILABLE,
                ),
            matchQuality = matchQuality,
            directionSource = combineDirectionSource(pivot.directionSource, native.directionSource),
        )
    }

    /**
     * With no usable source id, or when no row is found, the source coordinates become the pivot
     * unchanged and are marked IDENTITY.
     */
    private fun toPivot(
        source: BibleReferenceNative,
        sourceVersificationId: String?,
    ): VersificationAlignmentResult<VersificationPivot> {
        // This repeats convert's guard so that the method yields UNMAPPED on its own for books
        // outside the pivot set.
        if (source.bookNumber !in pivotBookNumbers) {
            return VersificationAlignmentResult(
                null,
                VersificationAlignmentMatchQuality.UNMAPPED,
                VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        }
        // A null or blank id skips the lookup entirely and goes to the identity result.
        if (!sourceVersificationId.isNullOrBlank()) {
            val hit = resolveHit(
                profile = sourceVersificationId,
                direction = VersificationAlignmentDirection.NATIVE_TO_PIVOT,
                fromBook = source.bookNumber,
                fromChapter = source.chapterNumber,
                fromVerse = source.verseNumber,
                fromSegment = source.segmentNumber.toStoredSegment(),
            )
            // A row flagged unmapped gives a null reference but still carries that row's quality
            // and direction. A null hit means no row at all and falls through to identity.
            if (hit != null) {
                return VersificationAlignmentResult(
                    reference = hit.toPivot(pivotId).takeIf { !hit.isUnmapped },
                    matchQuality = hit.matchQuality,
                    directionSource = hit.directionSource,
                )
            }
        }
        // The nullable segment is copied as is, so a split-verse reference stays split on the
        // pivot.
        return VersificationAlignmentResult(
            reference = VersificationPivot(
                bookNumber = source.bookNumber,
                chapterNumber = source.chapterNumber,
                verseNumber = source.verseNumber,
                segmentNumber = source.segmentNumber,
                pivotId = pivotId,
            ),
            matchQuality = VersificationAlignmentMatchQuality.IDENTITY,
            directionSource = VersificationAlignmentDirectionSource.IDENTITY,
        )
    }

    /**
     * Mirrors toPivot for the pivot-to-target leg, using PIVOT_TO_NATIVE rows for the target
     * profile.
     */
    private fun fromPivot(
        pivot: VersificationPivot,
        targetVersificationId: String?,
    ): VersificationAlignmentResult<BibleReferenceNative> {
        // A pivot labelled with a different pivot id is not converted, since the rows are keyed by
        // this aligner's pivotId.
        if (pivot.pivotId != pivotId) {
            return VersificationAlignmentResult(
                null,
                VersificationAlignmentMatchQuality.UNMAPPED,
                VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        }
        if (pivot.bookNumber !in pivotBookNumbers) {
            return VersificationAlignmentResult(
                null,
                VersificationAlignmentMatchQuality.UNMAPPED,
                VersificationAlignmentDirectionSource.UNAVAILABLE,
            )
        }
        // A null or blank target id skips the lookup, and the pivot coordinates are returned
        // unchanged.
        if (!targetVersificationId.isNullOrBlank()) {
            val hit = resolveHit(
                profile = targetVersificationId,
                direction = VersificationAlignmentDirection.PIVOT_TO_NATIVE,
                fromBook = pivot.bookNumber,
                fromChapter = pivot.chapterNumber,
                fromVerse = pivot.verseNumber,
                fromSegment = pivot.segmentNumber.toStoredSegment(),
            )
            // As in toPivot, an unmapped row gives a null reference, and a null hit falls through
            // to identity.
            if (hit != null) {
                return VersificationAlignmentResult(
                    reference = hit.toNative(targetVersificationId).takeIf { !hit.isUnmapped },
                    matchQuality = hit.matchQuality,
                    directionSource = hit.directionSource,
                )
            }
        }
        // The target id is passed on even when it is null or blank.
        return VersificationAlignmentResult(
            reference = BibleReferenceNative(
                bookNumber = pivot.bookNumber,
                chapterNumber = pivot.chapterNumber,
                verseNumber = pivot.verseNumber,
                segmentNumber = pivot.segmentNumber,
                versificationId = targetVersificationId,
            ),
            matchQuality = VersificationAlignmentMatchQuality.IDENTITY,
            directionSource = VersificationAlignmentDirectionSource.IDENTITY,
        )
    }

    /**
     * Resolves a hit for the source `(book, chapter, verse, segment)`, with fallbacks
     * for split-verse refs:
     * 1. Exact `(verse, segment)` row → return as-is (preserves source `matchQuality`).
     * 2. Non-zero source segment + no exact row → verse-exact row at
     *    `[VersificationAlignmentLookup.WHOLE_VERSE_SEGMENT]` → `matchQuality = PARTIAL`.
     * 3. Whole-verse source segment + no exact row at `(verse, 0)` → lowest sub-segment
     *    row of the source verse → `matchQuality = PARTIAL`.
     *
     * Returns null when none of these rows exist.
     */
    private fun resolveHit(
        profile: String,
        direction: VersificationAlignmentDirection,
        fromBook: Int,
        fromChapter: Int,
        fromVerse: Int,
        fromSegment: Int,
    ): ExactVersificationAlignmentHit? {
        // The first attempt uses the exact source segment, or 0 for a whole verse.
        val exact = lookup.findExact(
            profile = profile,
            pivotId = pivotId,
            direction = direction,
            fromBook = fromBook,
            fromChapter = fromChapter,
            fromVerse = fromVerse,
            fromSegment = fromSegment,
        )
        // An exact row is returned untouched, including an unmapped or approximate one.
        if (exact != null) return exact
        // For example, segment 2 of verse 5 with no (5, 2) row retries with (5, 0), and a found
        // row is demoted to PARTIAL.
        if (fromSegment != VersificationAlignmentLookup.WHOLE_VERSE_SEGMENT) {
            val wholeVerse = lookup.findExact(
                profile = profile,
                pivotId = pivotId,
                direction = direction,
                fromBook = fromBook,
                fromChapter = fromChapter,
                fromVerse = fromVerse,
                fromSegment = VersificationAlignmentLookup.WHOLE_VERSE_SEGMENT,
            )
            return wholeVerse?.asPartial()
        }
        // A whole-verse source with no (verse, 0) row tries the verse's lowest segment row. The
        // interface default returns null, so this step finds nothing unless a lookup overrides it.
        return lookup
            .findLowestSegmentInVerse(
                profile = profile,
                pivotId = pivotId,
                direction = direction,
                fromBook = fromBook,
                fromChapter = fromChapter,
                fromVerse = fromVerse,
            )
            ?.asPartial()
    }
}

/**
 * Demotion leaves unmapped and APPROXIMATE hits unchanged, so an approximate row never comes back
 * as PARTIAL.
 */
private fun ExactVersificationAlignmentHit.asPartial(): ExactVersificationAlignmentHit =
    if (isUnmapped || matchQuality == VersificationAlignmentMatchQuality.APPROXIMATE) {
        this
    } else {
        copy(matchQuality = VersificationAlignmentMatchQuality.PARTIAL)
    }

/**
 * The coordinates are kept and only the versification id is replaced. This is used for every
 * fallback result.
 */
private fun BibleReferenceNative.withVersificationId(id: String?): BibleReferenceNative =
    copy(versificationId = id)

/**
 * The row's target coordinates become the pivot, with a stored segment 0 turned back into null.
 */
private fun ExactVersificationAlignmentHit.toPivot(pivotId: String): VersificationPivot =
    VersificationPivot(
        bookNumber = toBook,
        chapterNumber = toChapter,
        verseNumber = toVerse,
        segmentNumber = toSegment.toOptionalSegment(),
        pivotId = pivotId,
    )

/**
 * The row's target coordinates become the native reference, labelled with the target profile id.
 */
private fun ExactVersificationAlignmentHit.toNative(targetVersificationId: String?): BibleReferenceNative =
    BibleReferenceNative(
        bookNumber = toBook,
        chapterNumber = toChapter,
        verseNumber = toVerse,
        segmentNumber = toSegment.toOptionalSegment(),
        versificationId = targetVersificationId,
    )

/**
 * A null segment is stored as 0 for lookups. An explicit segment 0 on a reference is therefore
 * looked up as a whole verse.
 */
private fun Int?.toStoredSegment(): Int = this ?: VersificationAlignmentLookup.WHOLE_VERSE_SEGMENT

/**
 * This inverts toStoredSegment, so null becomes 0 and back to null, and 3 stays 3.
 */
private fun Int.toOptionalSegment(): Int? = if (this == VersificationAlignmentLookup.WHOLE_VERSE_SEGMENT) null else this

/**
 * Quality precedence runs UNMAPPED, then APPROXIMATE, then PARTIAL, then EXACT, then IDENTITY, and
 * the result is the highest one present in either leg.
 */
private fun combineMatchQuality(
    sourceToPivot: VersificationAlignmentMatchQuality,
    pivotToTarget: VersificationAlignmentMatchQuality,
): VersificationAlignmentMatchQuality =
    when {
        sourceToPivot == VersificationAlignmentMatchQuality.UNMAPPED ||
            pivotToTarget == VersificationAlignmentMatchQuality.UNMAPPED -> {
            VersificationAlignmentMatchQuality.UNMAPPED
        }
        sourceToPivot == VersificationAlignmentMatchQuality.APPROXIMATE ||
            pivotToTarget == VersificationAlignmentMatchQuality.APPROXIMATE -> {
            VersificationAlignmentMatchQuality.APPROXIMATE
        }
        sourceToPivot == VersificationAlignmentMatchQuality.PARTIAL ||
            pivotToTarget == VersificationAlignmentMatchQuality.PARTIAL -> {
            VersificationAlignmentMatchQuality.PARTIAL
        }
        // EXACT wins over IDENTITY in either leg. IDENTITY is returned only when both legs are
        // IDENTITY.
        sourceToPivot == VersificationAlignmentMatchQuality.EXACT ||
            pivotToTarget == VersificationAlignmentMatchQuality.EXACT -> {
            VersificationAlignmentMatchQuality.EXACT
        }
        else -> VersificationAlignmentMatchQuality.IDENTITY
    }

/**
 * Direction precedence runs UNAVAILABLE, then APPROXIMATE, then IDENTITY, then EXPLICIT, then
 * GENERATED_INVERSE, and IDENTITY applies only when both legs are IDENTITY.
 */
private fun combineDirectionSource(
    sourceToPivot: VersificationAlignmentDirectionSource,
    pivotToTarget: VersificationAlignmentDirectionSource,
): VersificationAlignmentDirectionSource =
    when {
        sourceToPivot == VersificationAlignmentDirectionSource.UNAVAILABLE ||
            pivotToTarget == VersificationAlignmentDirectionSource.UNAVAILABLE -> {
            VersificationAlignmentDirectionSource.UNAVAILABLE
        }
        sourceToPivot == VersificationAlignmentDirectionSource.APPROXIMATE ||
            pivotToTarget == VersificationAlignmentDirectionSource.APPROXIMATE -> {
            VersificationAlignmentDirectionSource.APPROXIMATE
        }
        // A mixed pair such as IDENTITY and EXPLICIT skips this case and yields EXPLICIT.
        sourceToPivot == VersificationAlignmentDirectionSource.IDENTITY &&
            pivotToTarget == VersificationAlignmentDirectionSource.IDENTITY -> {
            VersificationAlignmentDirectionSource.IDENTITY
        }
        sourceToPivot == VersificationAlignmentDirectionSource.EXPLICIT ||
            pivotToTarget == VersificationAlignmentDirectionSource.EXPLICIT -> {
            VersificationAlignmentDirectionSource.EXPLICIT
        }
        // For example, IDENTITY and GENERATED_INVERSE yield GENERATED_INVERSE.
        sourceToPivot == VersificationAlignmentDirectionSource.GENERATED_INVERSE ||
            pivotToTarget == VersificationAlignmentDirectionSource.GENERATED_INVERSE -> {
            VersificationAlignmentDirectionSource.GENERATED_INVERSE
        }
        else -> sourceToPivot
    }
