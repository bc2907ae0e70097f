/*
 * Supplies a download-progress callback that discards every update it receives.
 */
package ua.fenvovan.mp.data.module.download

import ua.fenvovan.mp.common.port.UrlDownloadProgress

internal fun ignoredDownloadProgress(): suspend (UrlDownloadProgress) -> Unit = {}
