/*
 * Download failure that can carry a cause and is catchable as IllegalStateException.
 */
package ua.fenvovan.mp.data.module.download

class ModuleDownloadException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
