/*
 * Result of an insert or replace: how far to move the scroll position and the height of the placed
 * lines.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class BibleScrollLineInsertResult(
    val scrollCompensationPx: Int,
    val insertedBlockHeightPx: Int,
)
