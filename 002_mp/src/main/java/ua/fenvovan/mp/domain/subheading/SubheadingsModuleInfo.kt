/*
 * Describes a subheadings module by pairing a shared CommonModuleInfo with a text style and a
 * built-in flag. The flat getters and the description lookup all delegate to common, so common is
 * the single source of those values.
 */
package ua.fenvovan.mp.domain.subheading

import ua.fenvovan.mp.domain.module.CommonModuleInfo

data class SubheadingsModuleInfo(
    val common: CommonModuleInfo,
    val textStyle: SubheadingsTextStyle = SubheadingsTextStyle(),
    val builtIn: Boolean = false
) {
    /**
     * Builds the CommonModuleInfo from flat fields so callers need not construct it themselves;
     * text style and built-in flag pass through unchanged.
     */
    constructor(
        abbreviation: String,
        description: String = "",
        detailedInfo: String = "",
        language: String = "",
        versificationId: String? = null,
        textStyle: SubheadingsTextStyle = SubheadingsTextStyle(),
        builtIn: Boolean = false
    ) : this(
        common = CommonModuleInfo(
            abbreviation = abbreviation,
            description = description,
            detailedInfo = detailedInfo,
            language = language,
            versificationId = versificationId
        ),
        textStyle = textStyle,
        builtIn = builtIn
    )

    /**
     * Read-through views of common, evaluated on each access rather than stored as separate
     * copies.
     */
    val abbreviation: String get() = common.abbreviation
    val description: String get() = common.description
    val detailedInfo: String get() = common.detailedInfo
    val language: String get() = common.language
    val versificationId: String? get() = common.versificationId

    /** Per-language description texts of the underlying module. */
    val localizedDescriptions: Map<String, String> get() = common.localizedDescriptions

    /** Description for [languageCode], as resolved by [common]. */
    fun descriptionForLanguage(languageCode: String?): String =
        common.descriptionForLanguage(languageCode)
}
