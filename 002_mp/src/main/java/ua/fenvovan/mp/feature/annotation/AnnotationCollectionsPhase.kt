/*
 * Three phases: the collection list, or naming a created or renamed collection.
 */
package ua.fenvovan.mp.feature.annotation

enum class AnnotationCollectionsPhase {
    LIST,
    NAME_CREATE,
    NAME_RENAME,
}
