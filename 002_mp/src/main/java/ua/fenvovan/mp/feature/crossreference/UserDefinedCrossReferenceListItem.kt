/*
 * Pairs a CrossReference with two label strings, compared and copied together as one data-class
 * value.
 */
package ua.fenvovan.mp.feature.crossreference

import ua.fenvovan.mp.domain.crossreference.CrossReference

data class UserDefinedCrossReferenceListItem(
    val crossReference: CrossReference,
    val targetLabel: String,
    val sourceLabel: String,
)
