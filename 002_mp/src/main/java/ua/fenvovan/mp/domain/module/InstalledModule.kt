/*
 * Holds metadata for one installed module. Its description is chosen per language from a localized
 * map, with the plain description as the fallback.
 */
package ua.fenvovan.mp.domain.module

data class InstalledModule(
    val kind: ModuleKind,
    val abbreviation: String,
    val language: String,
    val description: String,
    val sizeBytes: Long? = null,
    val synthetic: Boolean = false,
    val versificationId: String? = null,
    val localizedDescriptions: Map<String, String> = emptyMap(),
) {
    /**
     * Delegates to LocalizedModuleDescriptions.resolve; a null code is passed through as is.
     */
    fun descriptionForLanguage(languageCode: String?): String =
        LocalizedModuleDescriptions.resolve(
            defaultDescription = description,
            localizedByLanguage = localizedDescriptions,
            languageCode = languageCode,
        )
}
