package ua.fenvovan.mp.common.port

import java.io.IOException

/**
 * A transfer that broke off; [response] tells where it started and how to resume.
 */
class UrlRangeInterruptedException(
    val response: UrlRangeResponse,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
