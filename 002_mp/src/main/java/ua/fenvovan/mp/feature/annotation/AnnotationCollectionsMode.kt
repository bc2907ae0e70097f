/*
 * Two modes for working with annotation collections: MANAGE and MERGE_PICK.
 */
package ua.fenvovan.mp.feature.annotation

enum class AnnotationCollectionsMode {
    MANAGE,
    MERGE_PICK,
}
