/*
 * Builds the storage paths for book abbreviation set files and checks or recovers set names. A
 * name passed to fileName comes back from setNameFromFileName when it isn't blank.
 */
package ua.fenvovan.mp.domain.bookabbreviation

/** Book abbreviation set files: user/abbreviations/<setName>.abbreviations.json. */
object BookAbbreviationPaths {
    const val DIRECTORY = "user/abbreviations"
    const val FILE_SUFFIX = ".abbreviations.json"
    const val SCHEMA_VERSION = 1
    const val KIND = "book_abbreviation_set"

    fun fileName(setName: String): String = "$setName$FILE_SUFFIX"

    fun path(setName: String): String = "$DIRECTORY/${fileName(setName)}"

    /**
     * Returns the trimmed name, which is the form path() should be given; slashes are rejected so
     * the name stays one path segment.
     */
    fun requireValidSetName(name: String): String {
        val trimmed = name.trim()
        require(trimmed.isNotEmpty()) { "Book abbreviation set name must not be blank." }
        require('/' !in trimmed && '\\' !in trimmed) {
            "Book abbreviation set name must not contain path separators."
        }
        return trimmed
    }

    /**
     * Other files and a bare suffix give null; "Default.abbreviations.json" gives "Default".
     */
    fun setNameFromFileName(fileName: String): String? {
        if (!fileName.endsWith(FILE_SUFFIX)) return null
        return fileName.removeSuffix(FILE_SUFFIX).ifBlank { null }
    }
}
