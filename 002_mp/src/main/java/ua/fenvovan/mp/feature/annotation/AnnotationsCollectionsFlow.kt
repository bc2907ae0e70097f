package ua.fenvovan.mp.feature.annotation

/** What kind of collections management flow is currently open. */
enum class AnnotationsCollectionsFlow {
    NONE,
    MANAGE,
    MERGE_PICK
}
