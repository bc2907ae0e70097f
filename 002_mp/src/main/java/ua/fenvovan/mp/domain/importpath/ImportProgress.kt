/*
 * Progress states of an import; only Importing carries data, a relative path for display.
 */
package ua.fenvovan.mp.domain.importpath

sealed interface ImportProgress {
    data object ReadingInputFiles : ImportProgress

    data object ExaminingZipContent : ImportProgress

    data class Importing(val displayRelativePath: String) : ImportProgress

    data object Applying : ImportProgress
}
