package ua.fenvovan.mp.common.port

/**
 * Setting that points cloud sync at a local replacement of the providers' services (stubs/ in the
 * repository): the system property `fenvovan.cloud.url` names its base URL, and every provider URL
 * `https://HOST/PATH` then goes to `<base>/HOST/PATH`. The same setting supplies the OAuth client
 * ids and secret that the build leaves empty. Without it, the real services and the configured ids
 * stay.
 */
internal object DesktopCloudStandIn {
    private const val CLIENT_ID = "fenvovan-stand-in"

    private val baseUrl: String? = System.getProperty("fenvovan.cloud.url")?.trimEnd('/')

    fun url(url: String): String =
        if (baseUrl != null && url.startsWith("https://")) "$baseUrl/${url.removePrefix("https://")}" else url

    fun clientId(configured: () -> String): () -> String =
        if (baseUrl != null) { { CLIENT_ID } } else configured

    fun clientSecret(configured: String): String = if (baseUrl != null) CLIENT_ID else configured
}
