package ua.fenvovan.mp.feature.help

import org.jetbrains.compose.resources.StringResource

/** One Help link: a title, a one-line purpose description, and its target page. */
internal class HelpLink(
    /** null denotes the in-app Troubleshoot page rather than a site page. */
    val page: SitePage?,
    val title: StringResource,
    val description: StringResource,
) {
    /** The [SitePage] name, or `TROUBLESHOOT` for the in-app Troubleshooting page. */
    val key: String get() = page?.name ?: "TROUBLESHOOT"
}
