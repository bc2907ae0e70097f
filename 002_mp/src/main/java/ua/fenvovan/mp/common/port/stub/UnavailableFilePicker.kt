package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.FilePicker
import ua.fenvovan.mp.common.port.PickedFile

/**
 * Default [FilePicker] for platforms/hosts without a system picker wired.
 * [pickFiles] returns an empty list and [available] is false.
 */
object UnavailableFilePicker : FilePicker {
    override val available: Boolean = false

    /**
     * Shows no picker; check available to tell this from an empty pick.
     */
    override suspend fun pickFiles(): List<PickedFile> = emptyList()
}
