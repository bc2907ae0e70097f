/*
 * The KJV+ pivot id string, used as the default pivotId of VersificationPivot.
 */
package ua.fenvovan.mp.domain.bible.versification

object VersificationPivotIds {
    const val KJV_PLUS: String = "KJV+"
}
