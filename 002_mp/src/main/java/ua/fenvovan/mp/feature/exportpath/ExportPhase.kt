package ua.fenvovan.mp.feature.exportpath

/** The three export phases. */
enum class ExportPhase { CONFIRM, ZIPPING, FAILED }
