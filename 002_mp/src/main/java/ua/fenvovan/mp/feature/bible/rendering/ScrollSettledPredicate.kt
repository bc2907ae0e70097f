/*
 * Returns true only when both flags in the given pair are false.
 */
package ua.fenvovan.mp.feature.bible.rendering

private class ScrollSettledPredicate {
    operator fun invoke(pair: Pair<Boolean, Boolean>): Boolean =
        !pair.first && !pair.second
}
