/*
 * Converts memorize data between stored DTOs and domain models, both ways. Reading cleans values:
 * blank strings become null or defaults, counts are clamped, and passages or completions that
 * cannot be built return null and are dropped by mapNotNull. The collection mapper then removes
 * any selection or completion that points at a passage that was dropped. Writing copies fields
 * back as they are, turning exercise types into their DTO values.
 */
package ua.fenvovan.mp.data.memorize.persistence

import ua.fenvovan.mp.domain.memorize.ExerciseCompletion
import ua.fenvovan.mp.domain.memorize.ExerciseType
import ua.fenvovan.mp.domain.memorize.MemorizeCollection
import ua.fenvovan.mp.domain.memorize.MemorizePassage
import ua.fenvovan.mp.domain.memorize.MemorizeProgram

/**
 * The collection id comes from the caller because toDto does not write one. Order matters:
 * passages are filtered first, so the selection and completions are checked only against passages
 * that survived. For example, a completion for a passage with a blank bibleModuleAbbr is dropped
 * as well.
 */
fun MemorizeCollectionDto.toDomain(collectionId: String): MemorizeCollection {
    val domain = MemorizeCollection(
        id = collectionId,
        name = name.ifBlank { "Main" },
        selectedPassageId = selectedPassageId?.takeIf { it.isNotBlank() },
        passages = passages.mapNotNull { it.toDomain() },
        completions = completions.mapNotNull { it.toDomain() },
    )
    // Drop the selection and completions that refer to passages missing from the collection.
    return domain.copy(
        selectedPassageId = domain.selectedPassageId?.takeIf { selected ->
            domain.passages.any { it.id == selected }
        },
        completions = domain.completions.filter { entry ->
            domain.passages.any { it.id == entry.passageId }
        },
    )
}

fun MemorizePassageDto.toDomain(): MemorizePassage? {
    // Returning null here lets the collection mapper skip the passage.
    if (id.isBlank() || bibleModuleAbbr.isBlank()) {
        return null
    }
    return MemorizePassage(
        id = id,
        bookNumber = bookNumber,
        startChapter = startChapter,
        startVerse = startVerse,
        endChapter = endChapter,
        endVerse = endVerse,
        bibleModuleAbbr = bibleModuleAbbr,
        versificationId = versificationId?.takeIf { it.isNotBlank() },
        tags = tags.map { tag -> tag.trim() }.filter { it.isNotEmpty() },
        dateAdded = dateAdded?.takeIf { it.isNotBlank() },
        dateMemorized = dateMemorized?.takeIf { it.isNotBlank() },
        program = program?.toDomain(),
    )
}

fun MemorizeProgramDto.toDomain(): MemorizeProgram {
    // Entries with an unrecognised key are skipped, and negative counts become 0, for example -3
    // becomes 0. The LinkedHashMap keeps the stored order, and missing types are added after in
    // entries order.
    val parsedGoals = dailyCompletionGoals.mapNotNull { (key, value) ->
        val exerciseType = ExerciseType.fromClassicName(key) ?: return@mapNotNull null
        exerciseType to value.coerceAtLeast(0)
    }.toMap(LinkedHashMap<ExerciseType, Int>())
    // Fill in goals for exercise types that were not stored.
    for (type in ExerciseType.entries) {
        // getOrPut leaves stored values as they are. A type with no entry in the default goals
        // gets 0.
        parsedGoals.getOrPut(type) { MemorizeProgram.defaultDailyCompletionGoals()[type] ?: 0 }
    }
    // versesPerDay is at least 1, so a stored 0 reads as 1.
    return MemorizeProgram(
        versesPerDay = versesPerDay.coerceAtLeast(1),
        totalNumberOfVerses = totalNumberOfVerses.coerceAtLeast(0),
        dailyCompletionGoals = parsedGoals,
    )
}

fun ExerciseCompletionDto.toDomain(): ExerciseCompletion? {
    // The DTO form is tried first, then the classic name. If neither matches, the completion is
    // dropped.
    val exerciseType = ExerciseType.fromDtoValue(exerciseType)
        ?: ExerciseType.fromClassicName(exerciseType)
        ?: return null
    val passageId = passageId.trim().takeIf { it.isNotEmpty() } ?: return null
    // Keeps only the first ten characters of the trimmed date, so a longer stored value is cut to
    // its leading part.
    val date = date.trim().takeIf { it.isNotEmpty() }?.take(10) ?: return null
    return ExerciseCompletion(
        passageId = passageId,
        exerciseType = exerciseType,
        date = date,
    )
}

/**
 * The first two positional arguments are the same constants for every collection written.
 */
fun MemorizeCollection.toDto(): MemorizeCollectionDto =
    MemorizeCollectionDto(
        "memorize_collection",
        1,
        name = name,
        selectedPassageId = selectedPassageId,
        passages = passages.map(MemorizePassage::toDto),
        completions = completions.map(ExerciseCompletion::toDto),
    )

fun MemorizePassage.toDto(): MemorizePassageDto =
    MemorizePassageDto(
        id = id,
        bookNumber = bookNumber,
        startChapter = startChapter,
        startVerse = startVerse,
        endChapter = endChapter,
        endVerse = endVerse,
        bibleModuleAbbr = bibleModuleAbbr,
        versificationId = versificationId,
        tags = tags,
        dateAdded = dateAdded,
        dateMemorized = dateMemorized,
        program = program?.toDto(),
    )

/**
 * Goal keys are written with toDtoValue, one for each entry in the map.
 */
fun MemorizeProgram.toDto(): MemorizeProgramDto =
    MemorizeProgramDto(
        versesPerDay = versesPerDay,
        totalNumberOfVerses = totalNumberOfVerses,
        dailyCompletionGoals = dailyCompletionGoals.mapKeys { (type, _) -> type.toDtoValue() },
    )

fun ExerciseCompletion.toDto(): ExerciseCompletionDto =
    ExerciseCompletionDto(
        passageId = passageId,
        exerciseType = exerciseType.toDtoValue(),
        date = date,
    )
