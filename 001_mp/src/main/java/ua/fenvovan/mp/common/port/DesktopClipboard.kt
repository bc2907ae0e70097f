/*
 * Puts text on the system clipboard: a plain StringSelection when the HTML is null or blank,
 * otherwise a Transferable offering HTML and plain-text flavors. On Windows the HTML is wrapped in
 * a CF_HTML header first, and elsewhere it is offered as given.
 */
package ua.fenvovan.mp.common.port

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

class DesktopClipboard : Clipboard {
    override fun copyText(plainText: String, htmlText: String?) {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        val transferable: Transferable = if (htmlText.isNullOrBlank()) {
            StringSelection(plainText)
        } else {
            HtmlClipboardContents(plainText, htmlText)
        }
        clipboard.setContents(transferable, null)
    }

    private class HtmlClipboardContents(
        private val plainText: String,
        htmlText: String,
    ) : Transferable {
        /**
         * The payload is built once, at construction, so every HTML request returns the same
         * string.
         */
        private val htmlPayload: String = if (isWindows) windowsCfHtml(htmlText) else htmlText
        private val htmlFlavor = DataFlavor("text/html;class=java.lang.String")
        private val htmlDocumentFlavor = DataFlavor(
            "text/html;class=java.lang.String;charset=Unicode;document=html",
            "HTML",
        )

        override fun getTransferDataFlavors(): Array<DataFlavor> =
            arrayOf(htmlFlavor, htmlDocumentFlavor, DataFlavor.stringFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor == DataFlavor.stringFlavor || isHtmlFlavor(flavor)

        override fun getTransferData(flavor: DataFlavor): Any = when {
            flavor == DataFlavor.stringFlavor -> plainText
            isHtmlFlavor(flavor) -> htmlPayload
            else -> throw UnsupportedFlavorException(flavor)
        }

        /**
         * Any text/html flavor matches whatever its parameters, so both listed HTML flavors, and
         * others like them, get the payload.
         */
        private fun isHtmlFlavor(flavor: DataFlavor): Boolean =
            flavor.primaryType == "text" && flavor.subType == "html"
    }

    private companion object {
        val isWindows: Boolean =
            (System.getProperty("os.name") ?: "").contains("Windows", ignoreCase = true)

        // Wraps an HTML fragment in the Windows CF_HTML clipboard format with byte offsets.
        fun windowsCfHtml(fragment: String): String {
            // Input that already starts with a CF_HTML header is returned unchanged, so it is
            // never wrapped twice.
            if (fragment.startsWith("Version:")) return fragment

            val startMarker = "<!--StartFragment-->"
            val endMarker = "<!--EndFragment-->"
            val htmlStart = "<html>\r\n<body>\r\n$startMarker"
            val htmlEnd = "$endMarker\r\n</body>\r\n</html>"
            val headerTemplate = "Version:0.9\r\n" +
                "StartHTML:%010d\r\n" +
                "EndHTML:%010d\r\n" +
                "StartFragment:%010d\r\n" +
                "EndFragment:%010d\r\n"

            // Each offset is zero-padded to ten digits, so the header has the same byte length
            // whatever the numbers, and the zero-filled copy measures it.
            val zeroHeader = headerTemplate.format(0, 0, 0, 0)
            val headerLength = zeroHeader.encodeToByteArray().size
            val htmlStartLength = htmlStart.encodeToByteArray().size
            // Offsets count UTF-8 bytes, not characters, because encodeToByteArray encodes UTF-8;
            // a two-byte character in the fragment adds two to EndFragment.
            val fragmentLength = fragment.encodeToByteArray().size
            val htmlEndLength = htmlEnd.encodeToByteArray().size

            // With the 105-byte header and the 36-byte prefix, the 8-byte fragment <b>x</b> gives
            // StartHTML 105, StartFragment 141, EndFragment 149 and EndHTML 185.
            val startHtml = headerLength
            val startFragment = headerLength + htmlStartLength
            val endFragment = startFragment + fragmentLength
            val endHtml = endFragment + htmlEndLength

            val header = headerTemplate.format(startHtml, endHtml, startFragment, endFragment)
            return header + htmlStart + fragment + htmlEnd
        }
    }
}
