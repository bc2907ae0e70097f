package ua.fenvovan.mp.domain.bible.versification

/**
 * The source of one versification section, as exactly one of [ShapeA] / [ShapeB] /
 * [NoCounterpart]:
 *
 * - [ShapeA] — one native/pivot pair.
 * - [ShapeB] — a native-to-pivot direction plus an optional pivot-to-native direction.
 * - [NoCounterpart] — a single side-tagged range.
 *
 * Every variant carries the optional [note] and the optional [segmentBreak].
 */
sealed class VersificationSectionSource {

    /** Shared optional note. */
    abstract val note: String?

    /** The optional per-section segment break. */
    abstract val segmentBreak: VersificationSegmentBreak?

    /** Shape A — one native/pivot pair. */
    data class ShapeA(
        val native: String,
        val pivot: String,
        override val note: String? = null,
        override val segmentBreak: VersificationSegmentBreak? = null,
    ) : VersificationSectionSource()

    /**
     * Shape B — [nativeToPivot] maps native addresses to pivot addresses;
     * [pivotToNative] maps back and may be `null`.
     */
    data class ShapeB(
        val nativeToPivot: Direction,
        val pivotToNative: Direction? = null,
        override val note: String? = null,
        override val segmentBreak: VersificationSegmentBreak? = null,
    ) : VersificationSectionSource() {
        /** A range given by its two endpoint addresses. */
        data class Direction(val from: String, val to: String)
    }

    /** A single range tagged with the [side] it belongs to. */
    data class NoCounterpart(
        val side: Side,
        val range: String,
        override val note: String? = null,
        override val segmentBreak: VersificationSegmentBreak? = null,
    ) : VersificationSectionSource() {
        /** The side a no-counterpart range is tagged with. */
        enum class Side { NATIVE, PIVOT }
    }
}
