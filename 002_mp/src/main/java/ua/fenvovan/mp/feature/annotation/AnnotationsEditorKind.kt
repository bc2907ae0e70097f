package ua.fenvovan.mp.feature.annotation

/** Kind of modal editor currently visible, or [NONE]. */
enum class AnnotationsEditorKind {
    NONE,
    CATEGORY,
    ANNOTATION,
    MOVE_TO_CATEGORY
}
