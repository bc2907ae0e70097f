/*
 * Holds an immutable set of annotation categories and annotations. Queries scan the lists
 * linearly, and every mutator returns a copy. Category upserts, deletes and merges end in
 * ensuringDefaultCategory, which puts one flagged category with the reserved id "default" first
 * and clears the flag on all others. Annotations may only be upserted into existing categories, so
 * a category must be added before its annotations, and annotations of a deleted category can
 * safely fall back to "default".
 */
package ua.fenvovan.mp.domain.annotation

data class AnnotationCollection(
    val id: String,
    val categories: List<AnnotationCategory>,
    val annotations: List<Annotation>,
) {
    // Prefers the reserved default category, then any flagged default, then any with the reserved id.
    fun defaultCategory(): AnnotationCategory? =
        categories.firstOrNull { it.isDefault && it.id == "default" }
            ?: categories.firstOrNull { it.isDefault }
            ?: categories.firstOrNull { it.id == "default" }

    fun category(categoryId: String): AnnotationCategory? =
        categories.firstOrNull { it.id == categoryId }

    fun annotation(annotationId: String): Annotation? =
        annotations.firstOrNull { it.id == annotationId }

    /**
     * Categories with no annotations are absent from the map, not mapped to zero.
     */
    fun annotationCountsByCategoryId(): Map<String, Int> =
        annotations.groupingBy { it.categoryId }.eachCount()

    fun annotationsInBook(bookNumber: Int): List<Annotation> =
        annotations.filter { it.isInBook(bookNumber) }

    fun annotationsOverlapping(
        bookNumber: Int,
        startChapter: Int,
        startVerse: Int,
        endChapter: Int,
        endVerse: Int,
    ): List<Annotation> =
        annotations.filter {
            it.overlapsRange(
                bookNumber = bookNumber,
                startChapter = startChapter,
                startVerse = startVerse,
                endChapter = endChapter,
                endVerse = endVerse,
            )
        }

    /**
     * Returns unchanged only when the chosen default has both the reserved id and the flag.
     * Otherwise the category with the reserved id (or a fresh default when there is none) is put
     * first with the flag, and every other category is kept without it, so exactly one default
     * remains.
     */
    fun ensuringDefaultCategory(name: String = "[Default category]"): AnnotationCollection {
        val existingDefault = defaultCategory()
        // Example: with [A flagged, default unflagged], defaultCategory picks A, so this check
        // fails and the list is rebuilt as [default flagged, A unflagged].
        if (existingDefault?.id == "default" && existingDefault.isDefault) {
            return this
        }
        // Keeps the name and fields of an existing "default" category; only its flag changes.
        val reservedDefault = category("default")?.copy(isDefault = true) ?: AnnotationCategory.defaultCategory(name)
        val categoriesWithoutConflicts = categories.filterNot { it.id == "default" }.map { it.copy(isDefault = false) }
        return copy(
            categories = listOf(reservedDefault) + categoriesWithoutConflicts,
        )
    }

    fun withUpsertedCategory(category: AnnotationCategory): AnnotationCollection {
        // Checked before the reserved category is replaced, because an unflagged "default" would
        // lose its flag in the rebuild below.
        require(category.id != "default" || category.isDefault) {
            "Reserved default category id must keep isDefault=true."
        }
        // Replacing by id also moves the upserted category to the end of the list.
        val withoutOld = categories.filterNot { it.id == category.id }
        // A flagged non-reserved category keeps its flag only briefly: if "default" already
        // exists, it is not flagged here, so ensuringDefaultCategory moves the flag back to it and
        // clears it on this category.
        val next = if (category.isDefault) {
            withoutOld.map { existing -> existing.copy(isDefault = false) } + category
        } else {
            withoutOld + category
        }
        return copy(categories = next).ensuringDefaultCategory()
    }

    fun withoutCategory(categoryId: String, deleteAnnotations: Boolean): AnnotationCollection {
        // Checked before the lookup, so the reserved id is rejected even when absent; other
        // unknown ids return the collection unchanged.
        require(categoryId != "default") { "The default category cannot be deleted." }
        val category = category(categoryId) ?: return this
        require(!category.isDefault) { "The default category cannot be deleted." }
        val nextAnnotations = if (deleteAnnotations) {
            annotations.filterNot { it.categoryId == categoryId }
        } else {
            annotations.map { annotation ->
                if (annotation.categoryId == categoryId) {
                    // The final ensuringDefaultCategory call guarantees that a category with this
                    // id exists for the moved annotations.
                    annotation.copy(categoryId = "default")
                } else {
                    annotation
                }
            }
        }
        return copy(
            categories = categories.filterNot { it.id == categoryId },
            annotations = nextAnnotations,
        ).ensuringDefaultCategory()
    }

    fun withUpsertedAnnotation(annotation: Annotation): AnnotationCollection {
        // Annotations cannot point at a missing category; replacing by id moves the annotation to
        // the end.
        require(category(annotation.categoryId) != null) {
            "Annotation category '${annotation.categoryId}' does not exist in collection '$id'."
        }
        val without = annotations.filterNot { it.id == annotation.id }
        return copy(annotations = without + annotation)
    }

    fun withoutAnnotation(annotationId: String): AnnotationCollection =
        copy(annotations = annotations.filterNot { it.id == annotationId })

    /**
     * Only null timestamps are filled, so existing values survive repeated calls.
     */
    fun withFilledTimestamps(now: String): AnnotationCollection =
        copy(annotations = annotations.map { annotation ->
            annotation.copy(
                createdAt = annotation.createdAt ?: now,
                modifiedAt = annotation.modifiedAt ?: now,
            )
        })

    fun mergedFrom(other: AnnotationCollection, newId: () -> String): AnnotationCollection {
        var merged = this
        other.categories.forEach { sourceCategory ->
            val matchingTarget = merged.categories.firstOrNull { it.name == sourceCategory.name }
            // An unmatched source category is added under a fresh id without the flag, so it never
            // displaces the target's default.
            val effectiveCategory = matchingTarget ?: sourceCategory.copy(
                id = newId(),
                isDefault = false,
            ).also { created ->
                merged = merged.withUpsertedCategory(created)
            }
            // Taken once per category before copying, so only existing target annotations are
            // checked for duplicates; two identical source annotations are both added.
            val existingAnnotations = merged.annotations.filter { it.categoryId == effectiveCategory.id }
            other.annotations.filter { it.categoryId == sourceCategory.id }.forEach { sourceAnnotation ->
                if (existingAnnotations.none { it.sameContentAs(sourceAnnotation) }) {
                    // Every copied annotation gets a new id, so it never overwrites a target
                    // annotation.
                    merged = merged.withUpsertedAnnotation(
                        sourceAnnotation.copy(id = newId(), categoryId = effectiveCategory.id)
                    )
                }
            }
        }
        return merged.ensuringDefaultCategory()
    }

    fun exportedAs(newCollectionId: String, onlyCategoryId: String? = null): AnnotationCollection {
        // A null, blank or "all" filter exports the whole collection under the new id.
        if (onlyCategoryId.isNullOrBlank() || onlyCategoryId == "all") {
            return copy(id = newCollectionId).ensuringDefaultCategory()
        }
        // An unknown category yields an empty collection holding only a default category.
        val selected = category(onlyCategoryId) ?: return AnnotationCollection(
            id = newCollectionId,
            categories = listOf(AnnotationCategory.defaultCategory()),
            annotations = emptyList(),
        )
        val selectedAnnotations = annotations.filter { it.categoryId == onlyCategoryId }
        val exportedCategories = when {
            // A default selection is renamed to the reserved id and flagged, and its annotations
            // are re-pointed to "default". Any other selection is kept unflagged beside a fresh
            // default, and its annotations keep their category id.
            selected.id == "default" || selected.isDefault -> listOf(
                selected.copy(id = "default", isDefault = true)
            )
            else -> listOf(AnnotationCategory.defaultCategory(), selected.copy(isDefault = false))
        }
        val exportedAnnotations = selectedAnnotations.map { annotation ->
            if (selected.id == "default" || selected.isDefault) {
                annotation.copy(categoryId = "default")
            } else {
                annotation
            }
        }
        return AnnotationCollection(
            id = newCollectionId,
            categories = exportedCategories,
            annotations = exportedAnnotations,
        ).ensuringDefaultCategory()
    }
}
