/*
 * Loads the localized startup label for downloading modules from Compose resources, suspending
 * because getString reads resources asynchronously.
 */
package ua.fenvovan.mp.di

import org.jetbrains.compose.resources.getString

import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.app_startup_initial_download_downloading_modules

suspend fun initialModuleDownloadingLabel(): String =
    getString(Res.string.app_startup_initial_download_downloading_modules)
