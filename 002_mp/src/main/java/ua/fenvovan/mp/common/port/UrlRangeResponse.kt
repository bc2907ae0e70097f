package ua.fenvovan.mp.common.port

/**
 * What a (ranged) response delivered: the byte it starts at (0 for a full body), the whole
 * resource's size if known, and the validator to resume with.
 */
data class UrlRangeResponse(
    val startByte: Long,
    val totalBytes: Long?,
    val validator: String?,
)
