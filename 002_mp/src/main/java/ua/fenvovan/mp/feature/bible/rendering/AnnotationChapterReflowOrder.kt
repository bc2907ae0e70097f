/*
 * Holds two integer lists, one for visible entries and one for off-screen entries.
 */
package ua.fenvovan.mp.feature.bible.rendering

data class AnnotationChapterReflowOrder(
    val visible: List<Int>,
    val offScreen: List<Int>,
)
