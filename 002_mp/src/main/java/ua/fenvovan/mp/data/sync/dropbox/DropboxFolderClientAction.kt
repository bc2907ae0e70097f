/*
 * A suspend callable whose invoke does nothing and returns immediately.
 */
package ua.fenvovan.mp.data.sync.dropbox

internal class DropboxFolderClientAction {
    suspend operator fun invoke() {}
}
