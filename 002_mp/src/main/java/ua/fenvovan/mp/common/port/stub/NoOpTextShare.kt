package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.ShareAttachment
import ua.fenvovan.mp.common.port.TextShare

/**
 * Default text-share port for platforms or hosts that have no native share surface.
 */
object NoOpTextShare : TextShare {
    /**
     * Drops the request silently, so callers get no sign that nothing was shared.
     */
    override fun shareText(text: String, subject: String) = Unit
}
