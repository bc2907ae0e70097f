/*
 * Suspending helper that tells the given share archive creator to clear its archives.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.data.module.share.FileModuleShareArchiveCreator

suspend fun clearModuleShareArchives(creator: FileModuleShareArchiveCreator) {
    creator.clearArchives()
}
