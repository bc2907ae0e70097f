/*
 * Checks the immutable operations of an annotation collection. Each call returns a new collection,
 * so the shared fixture is reused unchanged by every test. The fixture relies on its call order:
 * ensuringDefaultCategory adds the "default" category before the annotation that points at it is
 * upserted, because an upsert naming an unknown category fails. The tests cover removing
 * categories, moving the default flag, finding by verse range, merging an import and exporting.
 */
package ua.fenvovan.mp.domain.annotation

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Rules of an annotation collection: one default category, category removal, import merge, export. */
class AnnotationCollectionRulesTest {
    private val hope = AnnotationCategory(id = "c1", name = "Hope", colorIndex = 3)
    /**
     * Romans spans 5:1–5:5 of book 520, in category c1.
     */
    private val romans = Annotation(id = "a1", categoryId = "c1", comment = "peace", bookNumber = 520, startChapter = 5, startVerse = 1, endChapter = 5, endVerse = 5)
    /**
     * John spans a chapter break, from 3:36 to 4:2 of book 500, and uses the default category.
     */
    private val john = Annotation(id = "a2", categoryId = "default", bookNumber = 500, startChapter = 3, startVerse = 36, endChapter = 4, endVerse = 2)
    /**
     * The result holds categories [default, c1] and annotations [a1, a2].
     */
    private val collection = AnnotationCollection("mine", listOf(hope), listOf(romans)).ensuringDefaultCategory().withUpsertedAnnotation(john)

    @Test
    fun removedCategoryHandsItsAnnotationsToTheDefault() {
        assertEquals(listOf("default", "c1"), collection.categories.map { it.id })

        val kept = collection.withoutCategory("c1", deleteAnnotations = false)
        // With deleteAnnotations false, a1 moves from c1 to the default category and a2 stays
        // there, so both read "default" and the order is kept.
        assertEquals(listOf("default", "default"), kept.annotations.map { it.categoryId })
        assertEquals(listOf("a2"), collection.withoutCategory("c1", deleteAnnotations = true).annotations.map { it.id })
        // The default category cannot be removed, and an annotation naming a category that does
        // not exist is rejected.
        assertFailsWith<IllegalArgumentException> { collection.withoutCategory("default", deleteAnnotations = false) }
        assertFailsWith<IllegalArgumentException> { collection.withUpsertedAnnotation(romans.copy(categoryId = "none")) }
    }

    @Test
    fun flaggingACategoryAsDefaultKeepsItAndItsAnnotations() {
        // defaultCategory builds the category with id "default", so upserting it renames the
        // existing default to "Bookmarks" instead of adding a second one.
        val renamed = collection.withUpsertedCategory(AnnotationCategory.defaultCategory("Bookmarks"))
        val flagged = renamed.withUpsertedCategory(hope.copy(isDefault = true))
        assertEquals(listOf("Bookmarks", "Hope"), flagged.categories.map { it.name })
        // Flagging Hope as default does not move the flag: only the category with id "default"
        // stays default, and a1 keeps c1.
        assertEquals(listOf("default"), flagged.categories.filter { it.isDefault }.map { it.id })
        assertEquals(listOf("c1", "default"), flagged.annotations.map { it.categoryId })
    }

    @Test
    fun annotationsAreFoundByOverlappingVerseRange() {
        // John ends at 4:2, so a query for 4:1–4:10 overlaps it. A query for 3:1–3:35 ends one
        // verse before its start at 3:36.
        assertEquals(listOf("a2"), collection.annotationsOverlapping(500, 4, 1, 4, 10).map { it.id })
        assertEquals(emptyList(), collection.annotationsOverlapping(500, 3, 1, 3, 35))
    }

    @Test
    fun importMergesCategoriesByNameAndSkipsKnownAnnotations() {
        val incoming = AnnotationCollection(
            "theirs",
            listOf(AnnotationCategory("x", "Hope"), AnnotationCategory("y", "Faith", isDefault = true)),
            listOf(romans.copy(id = "b1", categoryId = "x"), romans.copy(id = "b2", categoryId = "x", comment = "grace"), john.copy(id = "b3", categoryId = "y")),
        )
        var next = 0
        // New ids come from this generator as "n1", "n2", and so on.
        val merged = collection.mergedFrom(incoming) { "n${++next}" }

        // Incoming "Hope" (id x) merges into the existing c1 by name. "Faith" is added, but its
        // default flag is not taken over.
        assertEquals(listOf("Hope", "Faith"), merged.categories.filterNot { it.id == "default" }.map { it.name })
        assertEquals(1, merged.categories.count { it.isDefault })
        // b1 matches a1 in everything but its id, so it is skipped. b2 differs in its comment and
        // joins c1 as "grace".
        assertEquals(listOf("peace", "grace"), merged.annotations.filter { it.categoryId == "c1" }.map { it.comment })
        // The count is 4: a1, a2, b2, and b3 under Faith.
        assertEquals(4, merged.annotations.size)
    }

    @Test
    fun exportOfOneCategoryKeepsOnlyItsAnnotations() {
        val exported = collection.exportedAs("shared", onlyCategoryId = "c1")
        // An export of one category still carries the default category, listed first.
        assertEquals(listOf("default", "c1"), exported.categories.map { it.id })
        assertEquals(listOf("a1"), exported.annotations.map { it.id })
        // An unknown category exports only the default category.
        assertEquals(listOf("default"), collection.exportedAs("shared", onlyCategoryId = "gone").categories.map { it.id })
    }
}
