package ua.fenvovan.mp.feature.bible.balloon

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Holds the live [LayoutCoordinates] of the balloon host.
 */
internal class BalloonHostCoordinates {
    /**
     * Stays null until something assigns it, so readers must handle null.
     */
    var coordinates: LayoutCoordinates? = null
}
