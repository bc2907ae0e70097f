/*
 * Bundles what the book-abbreviations feature reads from and writes to: the abbreviation-set and
 * Bible-module repositories, the sync apply gate, text sharing and dispatchers, plus a lambda
 * supplying its view model.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationSetRepository
import ua.fenvovan.mp.domain.sync.SyncApplyGate
import ua.fenvovan.mp.feature.bookabbreviation.BookAbbreviationsViewModel

data class BookAbbreviationsFeatureDependencies(
    val repository: BookAbbreviationSetRepository,
    val moduleDataSource: BibleModuleRepository,
    val syncApplyGate: SyncApplyGate,
    val textShare: TextShare,
    val languageDisplayNameProvider: LanguageDisplayNameProvider?,
    val dispatcherProvider: DispatcherProvider,
    val viewModel: () -> BookAbbreviationsViewModel,
)
