/*
 * Loads a module's book list into widget settings state, then refreshes the chapter label after
 * the new books are stored.
 */
package ua.fenvovan.mp.feature.widget

import kotlinx.coroutines.flow.update
import ua.fenvovan.mp.feature.bookset.BookSetBookInfo

internal class LoadBookInfos(
    private val moduleAbbreviation: String,
    private val viewModel: WidgetSettingsViewModel,
) {

    suspend fun run() {
        // A blank abbreviation and a failed lookup both leave the book list empty.
        val infos = if (moduleAbbreviation.isBlank()) emptyList()
        else kotlin.runCatching {
            viewModel.randomVerseModuleAccess.listBooks(moduleAbbreviation).map { book ->
                BookSetBookInfo(
                    bookNumber = book.bookNumber,
                    abbreviation = book.abbreviation,
                    title = book.title,
                )
            }
        }.getOrDefault(emptyList())
        viewModel.stateFlow.update { it.copy(bookInfos = infos) }
        viewModel.refreshChapterLabel()
    }
}
