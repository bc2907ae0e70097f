package ua.fenvovan.mp.feature.exportpath

/** The export dialog state. */
data class ExportState(
    val phase: ExportPhase = ExportPhase.CONFIRM,
    /** Whether sharing is available. */
    val shareAvailable: Boolean = true,
    val errorMessage: String? = null,
)
