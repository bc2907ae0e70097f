package ua.fenvovan.mp.domain.sync

/**
 * Top-level app folder name in cloud storage.
 */
object CloudSyncRootFolder {
    /**
     * Changing this name changes which cloud folder the app uses.
     */
    const val NAME = "FenvoVan MP"
}
