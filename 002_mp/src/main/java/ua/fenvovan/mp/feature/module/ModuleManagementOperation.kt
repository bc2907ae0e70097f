/*
 * Describes one module action on an item: its kind, plus optional download progress and an
 * optional error message.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.download.ModuleDownloadProgress

data class ModuleManagementOperation(
    val itemKey: String,
    val abbreviation: String,
    val kind: ModuleManagementOperationKind,
    val progress: ModuleDownloadProgress? = null,
    val errorMessage: String? = null
)
