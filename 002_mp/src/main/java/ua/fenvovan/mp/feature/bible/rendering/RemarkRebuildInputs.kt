package ua.fenvovan.mp.feature.bible.rendering

/** Bundles layout state and the computed remark signature. */
internal data class RemarkRebuildInputs(
    val layoutReady: Boolean,
    val contentWidthPx: Int,
    val showRemarks: Boolean,
    val signature: String,
)
