/*
 * Converts annotation data between its persisted DTO form and its domain form, in both directions.
 * Loading a collection maps each category and annotation field by field, takes the collection id
 * from the caller, and then passes the result through ensuringDefaultCategory. Saving maps the
 * same fields back and writes a fixed string and the number 1 ahead of the lists. Each mapper has
 * a counterpart, so a new field must be added to both directions or it is lost on a round trip.
 */
package ua.fenvovan.mp.data.annotation.persistence

import ua.fenvovan.mp.domain.annotation.Annotation
import ua.fenvovan.mp.domain.annotation.AnnotationCategory
import ua.fenvovan.mp.domain.annotation.AnnotationCollection

/**
 * The id comes from the argument, not the DTO, and ensuringDefaultCategory runs only on load,
 * after both lists are mapped.
 */
fun AnnotationCollectionDto.toDomain(collectionId: String): AnnotationCollection {
    return AnnotationCollection(
        id = collectionId,
        categories = categories.map(AnnotationCategoryDto::toDomain),
        annotations = annotations.map(AnnotationDto::toDomain),
    ).ensuringDefaultCategory()
}

fun AnnotationCategoryDto.toDomain(): AnnotationCategory {
    return AnnotationCategory(
        id = id,
        name = name,
        colorIndex = colorIndex,
        isDefault = isDefault,
        backgroundHighlighting = backgroundHighlighting,
        quickAdding = quickAdding,
        commentsPrecedingByDefault = commentsPrecedingByDefault,
    )
}

/**
 * Both chapter and verse positions and both timestamps are copied unchanged; no range or order
 * check happens here.
 */
fun AnnotationDto.toDomain(): Annotation {
    return Annotation(
        id = id,
        categoryId = categoryId,
        comment = comment,
        commentIsPreceding = commentIsPreceding,
        bookNumber = bookNumber,
        startChapter = startChapter,
        startVerse = startVerse,
        endChapter = endChapter,
        endVerse = endVerse,
        versificationId = versificationId,
        createdAt = createdAt,
        modifiedAt = modifiedAt,
    )
}

fun AnnotationCollection.toDto(): AnnotationCollectionDto {
    return AnnotationCollectionDto(
        "annotation_collection",
        1,
        categories = categories.map(AnnotationCategory::toDto),
        annotations = annotations.map(Annotation::toDto),
    )
}

fun AnnotationCategory.toDto(): AnnotationCategoryDto {
    return AnnotationCategoryDto(
        id = id,
        name = name,
        colorIndex = colorIndex,
        isDefault = isDefault,
        backgroundHighlighting = backgroundHighlighting,
        quickAdding = quickAdding,
        commentsPrecedingByDefault = commentsPrecedingByDefault,
    )
}

fun Annotation.toDto(): AnnotationDto {
    return AnnotationDto(
        id = id,
        categoryId = categoryId,
        comment = comment,
        commentIsPreceding = commentIsPreceding,
        bookNumber = bookNumber,
        startChapter = startChapter,
        startVerse = startVerse,
        endChapter = endChapter,
        endVerse = endVerse,
        versificationId = versificationId,
        createdAt = createdAt,
        modifiedAt = modifiedAt,
    )
}
