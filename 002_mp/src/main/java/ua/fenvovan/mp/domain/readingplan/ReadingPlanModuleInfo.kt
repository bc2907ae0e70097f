/*
 * Holds a reading plan module's shared metadata together with a custom-plan flag and the raw info
 * key-value pairs it came from. Each convenience property reads through to the wrapped
 * CommonModuleInfo, so the two views cannot disagree. toSummary combines this metadata with a
 * duration supplied by the caller to build a ReadingPlanSummary.
 */
package ua.fenvovan.mp.domain.readingplan

import ua.fenvovan.mp.domain.module.CommonModuleInfo

data class ReadingPlanModuleInfo(
    val common: CommonModuleInfo,
    val isCustom: Boolean = false,
    val infoValues: Map<String, String> = emptyMap(),
) {
    /**
     * Builds the CommonModuleInfo from flat arguments so callers need not construct it themselves;
     * infoValues is stored as given and is not parsed here.
     */
    constructor(
        abbreviation: String,
        description: String = "",
        detailedInfo: String = "",
        language: String = "",
        versificationId: String? = null,
        isCustom: Boolean = false,
        localizedDescriptions: Map<String, String> = emptyMap(),
        infoValues: Map<String, String> = emptyMap(),
    ) : this(
        common = CommonModuleInfo(
            abbreviation = abbreviation,
            description = description,
            detailedInfo = detailedInfo,
            language = language,
            versificationId = versificationId,
            localizedDescriptions = localizedDescriptions,
        ),
        isCustom = isCustom,
        infoValues = infoValues,
    )

    val abbreviation: String get() = common.abbreviation
    val description: String get() = common.description
    val detailedInfo: String get() = common.detailedInfo
    val language: String get() = common.language
    val versificationId: String? get() = common.versificationId
    val localizedDescriptions: Map<String, String> get() = common.localizedDescriptions

    /**
     * Matches the id that ReadingPlanItem reports when its own russianNumbering flag is set.
     */
    val russianNumbering: Boolean
        get() = versificationId == "RST+"

    fun descriptionForLanguage(languageCode: String?): String =
        common.descriptionForLanguage(languageCode)

    fun toSummary(durationDays: Int, preferredLanguage: String?): ReadingPlanSummary =
        ReadingPlanSummary(
            abbreviation = abbreviation,
            description = descriptionForLanguage(preferredLanguage).ifBlank { abbreviation },
            durationDays = durationDays,
            isCustom = isCustom,
            russianNumbering = russianNumbering,
        )

    companion object {
        // Parsing is left to CommonModuleInfo.fromInfoValues, and the same map is also stored in
        // infoValues for lookups of other keys.
        fun fromInfoValues(
            abbreviation: String,
            values: Map<String, String>,
            isCustom: Boolean = false,
        ): ReadingPlanModuleInfo =
            ReadingPlanModuleInfo(
                common = CommonModuleInfo.fromInfoValues(abbreviation, values),
                isCustom = isCustom,
                infoValues = values,
            )
    }
}
