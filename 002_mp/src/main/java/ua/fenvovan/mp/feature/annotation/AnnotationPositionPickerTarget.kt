/*
 * Names the range endpoint, FROM or TO, that a position picker targets.
 */
package ua.fenvovan.mp.feature.annotation

enum class AnnotationPositionPickerTarget {
    FROM,
    TO,
}
