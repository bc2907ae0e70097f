/*
 * Holds the text-share port, a flag for whether sharing is available, and an ExportViewModel
 * factory.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.feature.exportpath.ExportViewModel

data class ExportFeatureDependencies(
    val textShareAvailable: Boolean,
    val textShare: TextShare,
    val viewModel: () -> ExportViewModel,
)
