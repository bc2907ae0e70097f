/*
 * Checks how each file found in an import is given a kind and a target path under the app's data
 * root. Classification works on the path and, for some entries, on the name of the archive the
 * file came from. Files that are journals or of unknown type are marked unsupported, so they are
 * not installed.
 */
package ua.fenvovan.mp.domain.importpath

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import ua.fenvovan.mp.domain.annotation.AnnotationPaths

/** Import sorts each file of a backup into its kind and the place it is installed to. */
class ImportClassificationTest {
    /**
     * Pairs the kind with the target path so that each case fits in one assertion.
     */
    private fun target(path: String, zipBaseName: String? = null) =
        ImportKindCatalog.classify(path, zipBaseName).let { it.kind to it.targetPath }

    @Test
    fun backupEntriesGoToTheirFolders() {
        // Leading backup folders before "modules/" are dropped from the target path.
        assertEquals(
            ImportKind.COMMENTARY_MODULE to "modules/KJV.commentaries.SQLite3",
            target("FenvoVan MP/FenvoVan/modules/KJV.commentaries.SQLite3"),
        )
        // A notes tree is moved under "user/" and keeps its sub-folders.
        assertEquals(ImportKind.NOTES to "user/notes/Sermons/Easter.txt", target("notes/Sermons/Easter.txt"))
        // A bare file name is placed by its suffix alone, with no folder needed.
        assertEquals(ImportKind.MARKUP to "user/markup/KJV.markup.SQLite3", target("KJV.markup.SQLite3"))
        // The same ".plan.SQLite3" suffix is a custom plan under user/readingplans, but a plan
        // module when it has no folder.
        assertEquals(ImportKind.CUSTOM_READING_PLAN to "user/readingplans/My.plan.SQLite3", target("user/readingplans/My.plan.SQLite3"))
        assertEquals(ImportKind.READING_PLAN_MODULE to "modules/Year.plan.SQLite3", target("Year.plan.SQLite3"))
        assertEquals(ImportKind.ABBREVIATIONS to "user/abbreviations/short.abbreviations.json", target("short.abbreviations.json"))
    }

    @Test
    fun shortenedClassicNameTakesTheStemOfItsArchive() {
        // An annotations file with no stem takes its name from the archive: "backup/KJV.zip" gives
        // "KJV".
        assertEquals(
            ImportKind.ANNOTATIONS to AnnotationPaths.collectionPath("KJV"),
            target(".annotations.json", zipBaseName = "backup/KJV.zip"),
        )
        // Classic bookmarks are imported into the annotation collection named "main".
        assertEquals(ImportKind.CLASSIC_BOOKMARKS to AnnotationPaths.collectionPath("main"), target("user/bookmarks/bookmarks.mbb.json"))
    }

    @Test
    fun scratchAndUnknownFilesAreNotInstalled() {
        val journal = ImportKindCatalog.classify("modules/KJV.SQLite3-journal")
        assertEquals(ImportKind.OMITTED, journal.kind)
        assertFalse(journal.isSupported)
        assertFalse(ImportKindCatalog.classify("readme.pdf").isSupported)
        // A bare folder entry is also unsupported.
        assertFalse(ImportKindCatalog.classify("notes/").isSupported)
    }
}
