package ua.fenvovan.mp.common.port

/**
 * Platform implementation for the system clipboard.
 */
interface Clipboard {
    /**
     * plainText is always required, while htmlText may be null.
     */
    fun copyText(plainText: String, htmlText: String? = null)
}
