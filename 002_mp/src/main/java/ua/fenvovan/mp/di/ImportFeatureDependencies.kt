/*
 * Supplies the import feature with a file picker, a cache file system, an app restarter and an
 * ImportViewModel factory.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.port.AppRestarter
import ua.fenvovan.mp.common.port.FilePicker
import ua.fenvovan.mp.common.port.FileSystem
import ua.fenvovan.mp.feature.importpath.ImportViewModel

data class ImportFeatureDependencies(
    val filePicker: FilePicker,
    val cacheFileSystem: FileSystem,
    val appRestarter: AppRestarter,
    val viewModel: () -> ImportViewModel,
)
