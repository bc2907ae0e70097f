package ua.fenvovan.mp.domain.bible.versification

/**
 * Bundled versification profiles shipped as resources.
 */
object VersificationResources {

    private const val RESOURCE_DIR = "files/versification"
    /** Canonical id for the bundled RST+ profile. */
    val RST_PLUS_ID: String = VersificationCompiler.profileIdFromYamlFileName("RST+.versification.yaml")

    data class BundledVersification(val id: String, val resourcePath: String)

    /**
     * Each id must be in the form resourcePathFor compares against, or that profile is never
     * found.
     */
    val BUNDLED: List<BundledVersification> = listOf(
        BundledVersification(RST_PLUS_ID, "$RESOURCE_DIR/RST+.versification.yaml"),
    )

    fun bundledIds(): List<String> = BUNDLED.map { it.id }

    /** Resource path for the bundled profile [profileId], or null when [profileId] is not bundled. */
    fun resourcePathFor(profileId: String): String? {
        // Input is canonicalized first because BUNDLED ids are compared in canonical form. Ids
        // that cannot be canonicalized are never bundled.
        val canonical = canonicalizeVersificationId(profileId) ?: return null
        // If two entries share an id, the first one wins.
        return BUNDLED.firstOrNull { it.id == canonical }?.resourcePath
    }

    /**
     * Derives the profile id from a resource file name.
     */
    fun idFromResourceFileName(fileName: String): String = VersificationCompiler.profileIdFromYamlFileName(fileName)
}
