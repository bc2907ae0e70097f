/*
 * Holds one mutable anchor viewport, which stays null until a caller assigns it.
 */
package ua.fenvovan.mp.feature.bible.balloon

internal class BalloonAnchorLatch {
    var anchor: BalloonAnchorViewport? = null
}
