package ua.fenvovan.mp.feature.help

import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 78: help links open the site page in the interface language, or in English as a fallback. */
class HelpPagesTest {
    @Test
    fun pageUrlFollowsInterfaceLanguage() {
        assertEquals("https://helpsite.example/uk/mp/guides/", SiteLinks.url(SitePage.GUIDES, "uk-UA"))
        assertEquals("https://helpsite.example/ru/mp/search/", SiteLinks.url(SitePage.SEARCH, "ru"))
        assertEquals("https://helpsite.example/mp/guides/", SiteLinks.url(SitePage.GUIDES, "de-DE"))
        assertEquals("https://helpsite.example/us/#contacts", SiteLinks.url(SitePage.CONTACTS, "en-US"))
    }
}
