package ua.fenvovan.mp.feature.bible.rendering

/** Records inputs to rebuilding the annotations. */
internal data class AnnotationsRebuildInputs(
    val layoutReady: Boolean,
    val contentWidthPx: Int,
    val signature: String,
    val reloadRequestId: Long,
)
