/*
 * Pairs a BibleShownFeatures value with an engaged flag.
 */
package ua.fenvovan.mp.domain.profile.bible

data class ModuleBibleShownFeatures(val shownFeatures: BibleShownFeatures, val engaged: Boolean)
