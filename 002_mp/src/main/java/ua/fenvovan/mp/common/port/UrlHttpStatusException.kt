package ua.fenvovan.mp.common.port

/**
 * A non-success, non-redirect HTTP status.
 */
class UrlHttpStatusException(
    val statusCode: Int,
) : Exception("HTTP status $statusCode")
