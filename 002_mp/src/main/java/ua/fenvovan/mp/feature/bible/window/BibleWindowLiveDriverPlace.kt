package ua.fenvovan.mp.feature.bible.window

import ua.fenvovan.mp.domain.bible.BibleReference

/**
 * **driverModuleAbbreviation** — abbreviation of the currently active driver module in this
 * window; **nativeReference** — the reference that goes with it.
 */
data class BibleWindowLiveDriverPlace(
    val driverModuleAbbreviation: String,
    val nativeReference: BibleReference,
)
