package ua.fenvovan.mp.common.port.stub

import ua.fenvovan.mp.common.port.Clipboard

/** No-op суяк буфера обмена для сценариев, где copy-action не должен ничего делать. */
object NoOpClipboard : Clipboard {
    /** Ничего не копирует, чтобы суяк не зависел от host clipboard. */
    override fun copyText(plainText: String, htmlText: String?) {
    }
}
