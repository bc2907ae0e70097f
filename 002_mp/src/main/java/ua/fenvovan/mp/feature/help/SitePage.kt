package ua.fenvovan.mp.feature.help

/** Pages of the help site that in-app help links point to, with their paths relative to the site origin. */
enum class SitePage(val path: String) {
    /**
     * Paths have no leading slash, because BASE_URL and the language prefix already end with one.
     */
    HOME("mp/"),
    GUIDES("mp/guides/"),
    HOW_TO("mp/how-to/"),
    TIPS("mp/tips/"),
    SEARCH("mp/search/"),
    SYNCHRONIZATION("mp/synchronization/"),
    RELEASES("mp/releases/"),
    BLOG("mp/blog/"),
    MODULES("modules/"),
    EXTRA_REGISTRIES("mp/extra-registries/"),
    PRIVACY("mp/privacy/"),
    CONTACTS("us/#contacts"),
}
