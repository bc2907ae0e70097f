package ua.fenvovan.mp.data.profile.widget

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ua.fenvovan.mp.data.profile.bible.RandomVersePreferencesDto
import ua.fenvovan.mp.domain.widget.WidgetAnnotationOrder
import ua.fenvovan.mp.domain.widget.WidgetInstance
import ua.fenvovan.mp.domain.widget.WidgetMode

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional, and a record
 * missing any field still decodes with the value written here. The four nullable fields marked
 * EncodeDefault NEVER are left out of the output while they are null, whatever the format's
 * encodeDefaults setting is. The other properties follow that setting. Mode and annotation order
 * are plain strings here, so the stored value is whatever toStorageKey produces.
 */
@Serializable
data class WidgetInstanceDto(
    val id: String = "",
    @SerialName("android_app_widget_id")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val androidAppWidgetId: Int? = null,
    @SerialName("ios_configuration_id")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val iosConfigurationId: String? = null,
    val mode: String = WidgetMode.RANDOM_VERSE.toStorageKey(),
    val appearance: WidgetAppearanceDto = WidgetAppearanceDto(),
    @SerialName("bible_module_abbreviation")
    val bibleModuleAbbreviation: String = "",
    @SerialName("bible_module_abbreviation_for_book_names")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val bibleModuleAbbreviationForBookNames: String? = null,
    @SerialName("abbreviate_book_names")
    val abbreviateBookNames: Boolean = false,
    @SerialName("number_of_updates_per_day")
    val numberOfUpdatesPerDay: Int = 1,
    @SerialName("profile_path_to_activate_on_tap")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val profilePathToActivateOnTap: String? = null,
    @SerialName("random_verse")
    val randomVerse: RandomVersePreferencesDto = RandomVersePreferencesDto(),
    @SerialName("random_verse_history")
    val randomVerseHistory: RandomVerseHistoryDto = RandomVerseHistoryDto(),
    @SerialName("annotation_collection_id")
    val annotationCollectionId: String = "bookmarks",
    @SerialName("annotation_category_id")
    val annotationCategoryId: String = "",
    @SerialName("annotation_order")
    val annotationOrder: String = WidgetAnnotationOrder.RANDOM.toStorageKey(),
    @SerialName("annotation_index")
    val annotationIndex: Int = -1,
    @SerialName("random_annotation_history")
    val randomAnnotationHistory: RandomVerseHistoryDto = RandomVerseHistoryDto(),
    @SerialName("reading_plan_abbreviation")
    val readingPlanAbbreviation: String = "",
    @SerialName("day_index")
    val dayIndex: Int = 0,
    @SerialName("day_item_index")
    val dayItemIndex: Int = 0,
    @SerialName("reading_plan_aligned_day")
    val readingPlanAlignedDay: Int = 0,
) {

    fun toDomain(): WidgetInstance {
        // Normalization runs after mapping, so callers get the normalized instance rather than the
        // raw stored values. randomAnnotationHistory reuses the verse history DTO type, so both
        // histories convert the same way.
        return WidgetInstance(
            id = id,
            androidAppWidgetId = androidAppWidgetId,
            iosConfigurationId = iosConfigurationId,
            mode = WidgetMode.fromStorageKey(mode),
            appearance = appearance.toDomain(),
            bibleModuleAbbreviation = bibleModuleAbbreviation,
            bibleModuleAbbreviationForBookNames = bibleModuleAbbreviationForBookNames,
            abbreviateBookNames = abbreviateBookNames,
            numberOfUpdatesPerDay = numberOfUpdatesPerDay,
            profilePathToActivateOnTap = profilePathToActivateOnTap,
            randomVerse = randomVerse.toDomain(),
            randomVerseHistory = randomVerseHistory.toDomain(),
            annotationCollectionId = annotationCollectionId,
            annotationCategoryId = annotationCategoryId,
            annotationOrder = WidgetAnnotationOrder.fromStorageKey(annotationOrder),
            annotationIndex = annotationIndex,
            randomAnnotationHistory = randomAnnotationHistory.toDomain(),
            readingPlanAbbreviation = readingPlanAbbreviation,
            dayIndex = dayIndex,
            dayItemIndex = dayItemIndex,
            readingPlanAlignedDay = readingPlanAlignedDay,
        ).normalized()
    }

    companion object {
        fun from(domain: WidgetInstance): WidgetInstanceDto {
            val normalized = domain.normalized()
            return WidgetInstanceDto(
                id = normalized.id,
                androidAppWidgetId = normalized.androidAppWidgetId,
                iosConfigurationId = normalized.iosConfigurationId,
                mode = normalized.mode.toStorageKey(),
                appearance = WidgetAppearanceDto.from(normalized.appearance),
                bibleModuleAbbreviation = normalized.bibleModuleAbbreviation,
                bibleModuleAbbreviationForBookNames = normalized.bibleModuleAbbreviationForBookNames,
                abbreviateBookNames = normalized.abbreviateBookNames,
                numberOfUpdatesPerDay = normalized.numberOfUpdatesPerDay,
                profilePathToActivateOnTap = normalized.profilePathToActivateOnTap,
                randomVerse = RandomVersePreferencesDto.from(normalized.randomVerse),
                randomVerseHistory = RandomVerseHistoryDto.from(normalized.randomVerseHistory),
                annotationCollectionId = normalized.annotationCollectionId,
                annotationCategoryId = normalized.annotationCategoryId,
                annotationOrder = normalized.annotationOrder.toStorageKey(),
                annotationIndex = normalized.annotationIndex,
                randomAnnotationHistory = RandomVerseHistoryDto.from(normalized.randomAnnotationHistory),
                readingPlanAbbreviation = normalized.readingPlanAbbreviation,
                dayIndex = normalized.dayIndex,
                dayItemIndex = normalized.dayItemIndex,
                readingPlanAlignedDay = normalized.readingPlanAlignedDay,
            )
        }
    }
}
