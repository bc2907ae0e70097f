/*
 * Checks how the target of a tapped link is turned into an action. Only http and https addresses
 * open outside the app. Bible, commentary, dictionary and Strong-number links stay inside as
 * navigation actions. Any other scheme is reported as unsupported.
 */
package ua.fenvovan.mp.domain.hyperlink

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import ua.fenvovan.mp.domain.bible.BibleReference

/** Job 79: links tapped in module texts: web links open outside, the other kinds stay inside. */
class ExternalLinksTest {
    @Test
    fun onlyWebLinksOpenExternally() {
        // Surrounding whitespace is trimmed before the link is classified, and the trimmed address
        // is passed on.
        assertEquals(
            HtmlContentHyperlinkAction.OpenExternal("https://example.org/a?b=1"),
            resolveHtmlContentHyperlinkAction("  https://example.org/a?b=1 "),
        )
        // The scheme is matched without regard to case, and the address is passed on as written,
        // with "HTTP" left upper-case.
        assertEquals(
            HtmlContentHyperlinkAction.OpenExternal("HTTP://example.org/"),
            resolveHtmlContentHyperlinkAction("HTTP://example.org/"),
        )
        // mailto and ftp are not opened externally, even though both are valid URLs.
        assertTrue(resolveHtmlContentHyperlinkAction("mailto:someone@example.org") is HtmlContentHyperlinkAction.Unsupported)
        assertTrue(resolveHtmlContentHyperlinkAction("ftp://example.org/file") is HtmlContentHyperlinkAction.Unsupported)
    }

    @Test
    fun inAppLinksAreNotSentOutside() {
        // The "about:blank#B:" form gives a Bible reference "40 5:3-12". Only the start 5:3 is
        // expected in the action.
        assertEquals(
            HtmlContentHyperlinkAction.NavigateBible(BibleReference(40, 5, 3)),
            resolveHtmlContentHyperlinkAction("about:blank#B:40 5:3-12"),
        )
        // The "@" form opens a commentary at the reference, using the commentary module passed in.
        assertEquals(
            HtmlContentHyperlinkAction.OpenCommentary(BibleReference(43, 3, 16), "MHC"),
            resolveHtmlContentHyperlinkAction("@43 3:16", commentaryModuleAbbreviation = "MHC"),
        )
        // The "S:" prefix opens a dictionary entry and "U:" opens the usage of a Strong number.
        assertEquals(HtmlContentHyperlinkAction.OpenDictionary("H430"), resolveHtmlContentHyperlinkAction("S:H430"))
        assertEquals(HtmlContentHyperlinkAction.OpenStrongNumberUsage("G26"), resolveHtmlContentHyperlinkAction("U:G26"))
    }
}
