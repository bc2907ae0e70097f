/*
 * Two constant string ids, single_chapter and interlinear, kept in one object.
 */
package ua.fenvovan.mp.feature.bible.window

object BibleWindowMenuFeatureIds {
    const val SINGLE_CHAPTER: String = "single_chapter"
    const val INTERLINEAR: String = "interlinear"
}
