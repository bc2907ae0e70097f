/*
 * User actions fed to ExportViewModel.onEvent; Open carries whether sharing is possible, and the
 * rest carry no data.
 */
package ua.fenvovan.mp.feature.exportpath

sealed interface ExportUiEvent {
    data class Open(val shareAvailable: Boolean) : ExportUiEvent
    data object Close : ExportUiEvent
    data object ExportWithModules : ExportUiEvent
    data object ExportWithoutModules : ExportUiEvent
    data object CancelZipping : ExportUiEvent
    data object ArchiveHandedOff : ExportUiEvent
}
