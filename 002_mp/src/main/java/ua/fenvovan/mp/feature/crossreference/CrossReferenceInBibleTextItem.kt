/*
 * Holds one cross-reference with its resolved target reference, the target's last verse number and
 * display label.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.bible.BibleReference
import ua.fenvovan.mp.domain.crossreference.CrossReference

data class CrossReferenceInBibleTextItem(
    val crossReference: CrossReference,
    val targetReference: BibleReference,
    val targetVerseNumberEnd: Int,
    val label: String,
)
