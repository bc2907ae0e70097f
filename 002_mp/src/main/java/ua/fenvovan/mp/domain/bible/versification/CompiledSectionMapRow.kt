/*
 * Holds one compiled mapping row that pairs a native address range with a pivot address range,
 * plus unit kind, reverse status, optional note and segment break.
 */
package ua.fenvovan.mp.domain.bible.versification

data class CompiledSectionMapRow(
    val id: Int,
    val profile: String,
    val pivotId: String,
    val groupBookNumber: Int,
    val nativeFrom: VersificationAddress,
    val nativeTo: VersificationAddress,
    val pivotFrom: VersificationAddress,
    val pivotTo: VersificationAddress,
    val unitKind: VersificationUnitKind,
    val reverseStatus: SectionReverseStatus,
    val note: String?,
    val segmentBreak: VersificationSegmentBreak? = null,
)
