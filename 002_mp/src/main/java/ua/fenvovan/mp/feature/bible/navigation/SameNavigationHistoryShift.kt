/*
 * Computes how many steps a follower history must move to stay in step with a driver history that
 * has just moved by the given shift. Both lists are walked in the shift's direction, comparing
 * book, chapter and verse only and stepping over repeated neighbors, until the shift is covered or
 * they diverge.
 */
package ua.fenvovan.mp.feature.bible.navigation

import ua.fenvovan.mp.domain.profile.bible.position.SavedBiblePosition
import kotlin.math.abs

/**
 * Calculating how many steps we need to move followers history back (if  shiftWhereMinusIsBack is negative)
 * or forward (if shiftWhereMinusIsBack is positive) to synchronize it with the driver history.
 * Returns 0 if the follower history cannot be synchronized this way.
 */
fun getSameNavigationHistoryShiftOrZero(
    driverItems: List<SavedBiblePosition>,
    driverCurrentIndex: Int,
    followerItems: List<SavedBiblePosition>,
    followerCurrentIndex: Int,
    shiftWhereMinusIsBack: Int,
    adjustFollowerPositionToDriverNumbering: (SavedBiblePosition) -> SavedBiblePosition =  { it },
): Int {
    if (shiftWhereMinusIsBack == 0 || driverItems.isEmpty() || followerItems.isEmpty())
        return 0

    // The driver has already moved, so this is its index before the shift; e.g. current index 2
    // with shift 1 gives 1.
    val initialDriverIndex = driverCurrentIndex - shiftWhereMinusIsBack

    if ((initialDriverIndex !in driverItems.indices) || (followerCurrentIndex !in followerItems.indices)) {
        return 0
    }

    var lastDriverPosition = driverItems[initialDriverIndex].copy()
    var lastFollowerPosition = followerItems[followerCurrentIndex].copy()

    val indexShiftStep = if (shiftWhereMinusIsBack < 0) -1 else 1
    var indexShift = indexShiftStep
    var anotherIndexShift = indexShiftStep
    // When the follower's current item does not match the driver's starting item, the loop is
    // skipped and 0 is returned at the end.
    var isEnough = !equalsBesidesModuleAbbreviation(adjustFollowerPositionToDriverNumbering(lastFollowerPosition), lastDriverPosition)

    while (!isEnough) {
        if ((initialDriverIndex + indexShift) !in driverItems.indices)
            return 0

        if ((followerCurrentIndex + anotherIndexShift) !in followerItems.indices)
            return 0

        val driverPosition = driverItems[initialDriverIndex + indexShift]
        val driverPositionIsTheSame = equalsBesidesModuleAbbreviation(driverPosition, lastDriverPosition)

        isEnough = abs(indexShift) >= abs(shiftWhereMinusIsBack)
        if (!isEnough) {
            // If all the driver positions from here up to the requested shift are the same,
            // moving further does not change the driver position, so the shift is reached.
            var indexShiftAhead = indexShift + indexShiftStep

            // Example: with driver [A, B, B, B], start 0 and shift 3, at step 1 every item up to
            // step 3 is B, so the shift counts as reached.
            if ((initialDriverIndex + indexShiftAhead) in driverItems.indices &&
                equalsBesidesModuleAbbreviation(driverItems[initialDriverIndex + indexShiftAhead], driverPosition)
            ) {
                while (abs(indexShiftAhead) <= abs(shiftWhereMinusIsBack)) {
                    if ((initialDriverIndex + indexShiftAhead) !in driverItems.indices ||
                        !equalsBesidesModuleAbbreviation(
                            driverItems[initialDriverIndex + indexShiftAhead],
                            driverPosition
                        )
                    ) {
                        // A differing or missing item before the limit cancels the lookahead, so
                        // the shift is not yet reached.
                        indexShiftAhead = indexShift
                        break
                    }
                    indexShiftAhead += indexShiftStep
                }

                isEnough = abs(indexShiftAhead) >= abs(shiftWhereMinusIsBack)
            }
        }

        if (driverPositionIsTheSame) {
            if (isEnough) {
                // A repeated driver item needs no follower step, so the follower stops before its
                // pending, unmatched item.
                return anotherIndexShift - indexShiftStep
            }

            indexShift += indexShiftStep
        } else {
            val anotherPosition = adjustFollowerPositionToDriverNumbering(followerItems[followerCurrentIndex + anotherIndexShift])
            val anotherBiblePositionIsTheSame = equalsBesidesModuleAbbreviation(anotherPosition, lastFollowerPosition)

            // Follower duplicates are stepped over without advancing the driver, and the same
            // driver item is checked again.
            if (anotherBiblePositionIsTheSame) {
                anotherIndexShift += indexShiftStep
                isEnough = false
            } else if (equalsBesidesModuleAbbreviation(driverPosition, anotherPosition)) {
                if (isEnough) {
                    return anotherIndexShift
                }

                indexShift += indexShiftStep
                anotherIndexShift += indexShiftStep

                lastDriverPosition = driverPosition.copy()
                lastFollowerPosition = anotherPosition.copy()
            } else {
                // Neither a follower duplicate nor a match means the histories diverge.
                return 0
            }
        }
    }

    return 0
}
