/*
 * Describes a cross-reference module by wrapping the shared CommonModuleInfo and adding two flags
 * of its own: whether its references need reverse processing and whether the user defined it. The
 * read-only properties pass straight through to common, so callers can read module fields without
 * going through it.
 */
package ua.fenvovan.mp.domain.crossreference

import ua.fenvovan.mp.domain.module.CommonModuleInfo

data class CrossReferencesModuleInfo(
    val common: CommonModuleInfo,
    val requiresReverseProcessing: Boolean = false,
    val userDefined: Boolean = false,
) {
    /**
     * Builds the CommonModuleInfo from plain fields; localized descriptions are not set by this
     * constructor.
     */
    constructor(
        abbreviation: String,
        description: String = "",
        detailedInfo: String = "",
        language: String = "",
        versificationId: String? = null,
        requiresReverseProcessing: Boolean = false,
        userDefined: Boolean = false,
    ) : this(
        common = CommonModuleInfo(
            abbreviation = abbreviation,
            description = description,
            detailedInfo = detailedInfo,
            language = language,
            versificationId = versificationId,
        ),
        requiresReverseProcessing = requiresReverseProcessing,
        userDefined = userDefined,
    )

    val abbreviation: String
        get() = common.abbreviation

    val description: String
        get() = common.description

    val detailedInfo: String
        get() = common.detailedInfo

    val language: String
        get() = common.language

    val versificationId: String?
        get() = common.versificationId

    val localizedDescriptions: Map<String, String>
        get() = common.localizedDescriptions

    fun descriptionForLanguage(languageCode: String?): String =
        common.descriptionForLanguage(languageCode)
}
