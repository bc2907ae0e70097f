/*
 * A suspending predicate that is true only for indexes above zero.
 */
package ua.fenvovan.mp.feature.bible.actionmode

private class BibleUnderlineTypeIndexPositive : suspend (Int) -> Boolean {
    override suspend fun invoke(index: Int): Boolean = index > 0
}
