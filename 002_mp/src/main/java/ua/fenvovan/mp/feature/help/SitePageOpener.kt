package ua.fenvovan.mp.feature.help

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.intl.Locale

/**
 * Returns a `(SitePage) -> Unit` that opens the site page in the browser via [LocalUriHandler],
 * localized for the current interface language (see [SiteLinks]). Failures to open the URL are ignored.
 */
@Composable
fun rememberSitePageOpener(): (SitePage) -> Unit {
    val uriHandler: UriHandler = LocalUriHandler.current
    // Read during composition and captured by the lambda, so a locale change applies only after
    // recomposition.
    val interfaceLanguageCode = Locale.current.toLanguageTag()
    // runCatching drops any exception from openUri, so a failed open has no visible effect.
    return { page ->
        runCatching { uriHandler.openUri(SiteLinks.url(page, interfaceLanguageCode)) }
    }
}
