package ua.fenvovan.mp.data.profile.annotation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.bookset.BookSetSelectionDto
import ua.fenvovan.mp.domain.annotation.AnnotationsListInfoType
import ua.fenvovan.mp.domain.annotation.AnnotationsSorting
import ua.fenvovan.mp.domain.bookset.BookSetSelection
import ua.fenvovan.mp.domain.profile.annotation.AnnotationProfileContent

/**
 * Serialized shape of the Annotations pane prefs, mirroring [AnnotationProfileContent]. The `@JsonNames`
 * aliases accept older key names for the active collection. Every field has a default, so absent keys
 * (including an empty `{}` object) decode to the default prefs.
 */
@Serializable
data class AnnotationProfilePrefsDto(
    @SerialName("active_collection_id")
    @JsonNames("active_annotation_collection", "active_bookmark_collection")
    val activeCollectionId: String = "main",
    @SerialName("category_id") val categoryId: String = "all",
    @SerialName("last_category_id") val lastCategoryId: String = "",
    val sorting: String = AnnotationsSorting.BIBLE_ORDER.toDtoValue(),
    @SerialName("list_info_type") val listInfoType: String = AnnotationsListInfoType.VERSES_AND_COMMENTS.toDtoValue(),
    @SerialName("use_text_search_filter") val useTextSearchFilter: Boolean = true,
    @SerialName("use_book_set_filter") val useBookSetFilter: Boolean = false,
    @SerialName("show_category_always") val showCategoryAlways: Boolean = false,
    @SerialName("book_set") val bookSet: BookSetSelectionDto? = null,
    @SerialName("show_timestamps") val showTimestamps: Boolean = false,
    @SerialName("maximize_comment_entry") val maximizeCommentEntry: Boolean = false,
) {
    /**
     * Constructor defaults only cover missing keys, so this step also repairs keys that are
     * present but unusable. A stored blank collection such as "" or "  " becomes "main", and a
     * blank category becomes "all". `lastCategoryId` is trimmed, so " x " becomes "x" and an
     * all-space value becomes empty. A null or absent book set maps to the entire Bible.
     */
    fun toDomain(): AnnotationProfileContent = AnnotationProfileContent(
        activeCollectionId = activeCollectionId.ifBlank { "main" },
        categoryId = categoryId.ifBlank { "all" },
        lastCategoryId = lastCategoryId.trim(),
        sorting = AnnotationsSorting.fromDtoValue(sorting),
        listInfoType = AnnotationsListInfoType.fromDtoValue(listInfoType),
        useTextSearchFilter = useTextSearchFilter,
        useBookSetFilter = useBookSetFilter,
        showCategoryAlways = showCategoryAlways,
        bookSet = bookSet?.toDomain() ?: BookSetSelection.entireBible,
        showTimestamps = showTimestamps,
        maximizeCommentEntry = maximizeCommentEntry,
    )

    companion object {
        fun from(domain: AnnotationProfileContent): AnnotationProfilePrefsDto =
            AnnotationProfilePrefsDto(
                activeCollectionId = domain.activeCollectionId,
                categoryId = domain.categoryId,
                lastCategoryId = domain.lastCategoryId,
                sorting = domain.sorting.toDtoValue(),
                listInfoType = domain.listInfoType.toDtoValue(),
                useTextSearchFilter = domain.useTextSearchFilter,
                useBookSetFilter = domain.useBookSetFilter,
                showCategoryAlways = domain.showCategoryAlways,
                bookSet = BookSetSelectionDto.from(domain.bookSet),
                showTimestamps = domain.showTimestamps,
                maximizeCommentEntry = domain.maximizeCommentEntry,
            )
    }
}
