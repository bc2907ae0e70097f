/*
 * Bundles the repositories, dispatcher provider, formatters and locale source used by the
 * reading-plans feature into one immutable value, so a caller can hand them over in a single
 * argument.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.DateTimeFormatter
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.domain.bible.BibleModuleStructureRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.readingplan.ReadingPlanRepository
import ua.fenvovan.mp.feature.readingplan.ReadingPlansViewModel

/**
 * The view model comes as a factory function rather than an instance; the locale provider falls
 * back to DefaultSystemLocaleProvider, and the abbreviation resolver may be left null.
 */
data class ReadingPlansFeatureDependencies(
    val readingPlanRepository: ReadingPlanRepository,
    val moduleStructureRepository: BibleModuleStructureRepository,
    val bibleModuleRepository: BibleModuleRepository,
    val dispatcherProvider: DispatcherProvider,
    val dateTimeFormatter: DateTimeFormatter,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val viewModel: () -> ReadingPlansViewModel,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
)
