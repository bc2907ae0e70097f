package ua.fenvovan.mp.data.widget

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ua.fenvovan.mp.data.profile.widget.WidgetAppearanceDto
import ua.fenvovan.mp.domain.widget.WidgetAppearance
import ua.fenvovan.mp.domain.widget.WidgetSnapshot
import ua.fenvovan.mp.domain.widget.WidgetTapPayload
import ua.fenvovan.mp.domain.widget.WidgetVerseLine
import ua.fenvovan.mp.domain.widget.WidgetVerseLineKind

/**
 * Serializable form of [WidgetSnapshot].
 */
@Serializable
data class WidgetPaintSnapshotDto(
    val instance_id: String,
    val lines: List<WidgetPaintLineDto>,
    val previous_enabled: Boolean,
    val tap: WidgetPaintTapDto,
    /** Render-appearance payload; empty when absent. */
    val appearance_json: String = "",
) {
    /**
     * Kind matching ignores case, and any unknown kind falls back to VERSE: "Reference" gives
     * REFERENCE, while "heading" gives VERSE. A null or blank leading number becomes null. A blank
     * appearance_json gives a default WidgetAppearance(). Malformed JSON makes decodeFromString
     * throw, and the error is not caught here.
     */
    fun toDomain(): WidgetSnapshot = WidgetSnapshot(
        instanceId = instance_id,
        lines = lines.map { dto ->
            WidgetVerseLine(
                text = dto.text,
                kind = when (dto.kind.lowercase()) {
                    "reference" -> WidgetVerseLineKind.REFERENCE
                    "comment" -> WidgetVerseLineKind.COMMENT
                    else -> WidgetVerseLineKind.VERSE
                },
                leadingNumber = dto.leading_number?.takeIf { it.isNotBlank() },
            )
        },
        previousEnabled = previous_enabled,
        tap = WidgetTapPayload(
            instanceId = tap.instance_id,
            moduleAbbreviation = tap.module_abbreviation,
            bookNumber = tap.book_number,
            chapterNumber = tap.chapter_number,
            verseNumber = tap.verse_number,
            profilePathToActivate = tap.profile_path,
            readingPlanItem = tap.reading_plan_item?.toDomain(),
        ),
        appearance = appearance_json.takeIf { it.isNotBlank() }
            ?.let { Json.decodeFromString<WidgetAppearanceDto>(it).toDomain() }
            ?: WidgetAppearance(),
    )

    companion object {
        fun fromDomain(snapshot: WidgetSnapshot): WidgetPaintSnapshotDto = WidgetPaintSnapshotDto(
            instance_id = snapshot.instanceId,
            lines = snapshot.lines.map { line ->
                WidgetPaintLineDto(
                    text = line.text,
                    kind = line.kind.name.lowercase(),
                    leading_number = line.leadingNumber,
                )
            },
            previous_enabled = snapshot.previousEnabled,
            tap = WidgetPaintTapDto(
                instance_id = snapshot.tap.instanceId,
                module_abbreviation = snapshot.tap.moduleAbbreviation,
                book_number = snapshot.tap.bookNumber,
                chapter_number = snapshot.tap.chapterNumber,
                verse_number = snapshot.tap.verseNumber,
                profile_path = snapshot.tap.profilePathToActivate,
                reading_plan_item = snapshot.tap.readingPlanItem?.let(WidgetPaintReadingPlanItemDto::fromDomain),
            ),
            appearance_json = Json.encodeToString(WidgetAppearanceDto.from(snapshot.appearance)),
        )
    }
}
