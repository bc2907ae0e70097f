/*
 * Gathers what the remarks review feature needs and builds its loader and custom-commentary
 * exporter from those inputs. Clipboard, sharing, storage and locale ports have default values,
 * while the book abbreviation resolver and versification coordinator may be null and are passed on
 * as null. commentaryExportArticles turns review items into commentary articles and maps books
 * through versification only when a coordinator is present.
 */
package ua.fenvovan.mp.di

import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.common.port.Clipboard
import ua.fenvovan.mp.common.port.DefaultSystemLocaleProvider
import ua.fenvovan.mp.common.port.LanguageDisplayNameProvider
import ua.fenvovan.mp.common.port.SystemLocaleProvider
import ua.fenvovan.mp.common.port.TextShare
import ua.fenvovan.mp.common.port.stub.NoOpClipboard
import ua.fenvovan.mp.common.port.stub.NoOpTextShare
import ua.fenvovan.mp.data.commentary.export.ExportIntoCustomCommentary
import ua.fenvovan.mp.data.sqlite.SqliteDatabaseProvider
import ua.fenvovan.mp.data.sqlite.UnavailableSqliteDatabaseProvider
import ua.fenvovan.mp.domain.bible.markup.BibleMarkupRepository
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.reference.RecognizeBibleReferencesUseCase
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.commentary.CustomCommentaryArticle
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewItem
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewLoader
import ua.fenvovan.mp.feature.bible.markup.review.RemarksReviewViewModel
import ua.fenvovan.mp.feature.bible.markup.review.toCommentaryArticles

/**
 * Only the constructor parameters take part in the generated equals, hashCode and copy; copy()
 * builds a new loader and exporter from the copied values.
 */
data class RemarksReviewFeatureDependencies(
    val dispatcherProvider: DispatcherProvider,
    val markupRepository: BibleMarkupRepository,
    val moduleDataSource: BibleModuleRepository,
    val bibleModuleSelection: BibleModuleSelectionDependencies,
    val recognizeBibleReferences: RecognizeBibleReferencesUseCase,
    val viewModel: () -> RemarksReviewViewModel,
    val commentaryRepository: CommentaryRepository,
    val clipboard: Clipboard = NoOpClipboard,
    val textShare: TextShare = NoOpTextShare,
    val moduleStorageDatabaseProvider: SqliteDatabaseProvider = UnavailableSqliteDatabaseProvider,
    val languageDisplayNameProvider: LanguageDisplayNameProvider? = null,
    val systemLocaleProvider: SystemLocaleProvider = DefaultSystemLocaleProvider,
    val bookAbbreviationResolver: BookAbbreviationResolver? = null,
    val versificationCoordinator: VersificationCoordinator? = null,
) {
    /**
     * Built once when the instance is constructed, with the resolver passed on even when it is
     * null.
     */
    val loader = RemarksReviewLoader(
        markupRepository = markupRepository,
        moduleDataSource = moduleDataSource,
        bookAbbreviationResolver = bookAbbreviationResolver,
    )

    /**
     * currentVersification is read once here; with no coordinator, the prepare lambda returns null
     * without doing anything.
     */
    val exportIntoCustomCommentary =
        ExportIntoCustomCommentary(
            databaseProvider = moduleStorageDatabaseProvider,
            currentVersification = versificationCoordinator?.currentVersification,
            prepareVersifications = { ids ->
                versificationCoordinator?.ensureVersificationIdsPrepared(ids)
            },
        )

    suspend fun commentaryExportArticles(
        moduleAbbreviation: String,
        items: List<RemarksReviewItem>,
    ): List<CustomCommentaryArticle> {
        // Without a coordinator, items use the default conversion and no module preparation runs.
        val coordinator = versificationCoordinator ?: return items.toCommentaryArticles()
        // Trimmed once, so " abc " and "abc" give the same key for preparation and every per-book
        // lookup.
        val module = moduleAbbreviation.trim()
        // Awaited before conversion, so every moduleVersificationId lookup below runs after
        // preparation finishes.
        coordinator.ensureModulePrepared(module)
        // currentVersification is read at call time here, unlike the value the exporter captured
        // at construction.
        return items.toCommentaryArticles(
            nativeVersificationIdForBook = { bookNumber -> coordinator.moduleVersificationId(module, bookNumber) },
            currentVersification = coordinator.currentVersification,
        )
    }
}
