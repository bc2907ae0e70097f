package ua.fenvovan.mp.feature.commentary.window

import ua.fenvovan.mp.domain.bible.structure.ChapterVerseValue
import ua.fenvovan.mp.domain.bible.versification.CurrentVersification
import ua.fenvovan.mp.domain.commentary.CommentaryArticleApplicabilityRange
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ua.fenvovan.mp.common.dispatcher.DispatcherProvider
import ua.fenvovan.mp.domain.bible.module.BibleModuleRepository
import ua.fenvovan.mp.domain.bible.versification.VersificationCoordinator
import ua.fenvovan.mp.domain.bookabbreviation.BookAbbreviationResolver
import ua.fenvovan.mp.domain.commentary.CommentaryArticleBodyHtml
import ua.fenvovan.mp.domain.commentary.CommentaryArticleVersification
import ua.fenvovan.mp.domain.commentary.CommentaryModuleBookCache
import ua.fenvovan.mp.domain.commentary.CommentaryRepository
import ua.fenvovan.mp.domain.commentary.bookCache
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDisplaySurface
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlDocumentComposer
import ua.fenvovan.mp.domain.modulehtml.ModuleHtmlThemeColors
import ua.fenvovan.mp.domain.style.AppearanceStyle

/**
 * Both endpoints are remapped separately for the same book, from sourceVersificationId into
 * moduleVersificationId numbering.
 */
internal fun CommentaryArticleApplicabilityRange.toModuleNative(
    bookNumber: Int,
    currentVersification: CurrentVersification,
    sourceVersificationId: String?,
    moduleVersificationId: String?,
): CommentaryArticleApplicabilityRange =
    CommentaryArticleApplicabilityRange(
        remapPacked(currentVersification, bookNumber, sourceVersificationId, moduleVersificationId, chapterAndVerseFrom),
        remapPacked(currentVersification, bookNumber, sourceVersificationId, moduleVersificationId, chapterAndVerseTo),
    )

private fun remapPacked(
    from: CurrentVersification,
    bookNumber: Int,
    sourceVersificationId: String?,
    moduleVersificationId: String?,
    packed: Int,
): Int {
    // The packed value is chapter * 1000 + verse, so 3016 splits into chapter 3, verse 16. A verse
    // of 1000 or more would spill into the chapter part.
    val chapter = packed / 1000
    val verse = packed % 1000
    return if (verse == 999) {
        // Verse 999 marks an open-ended "end of chapter" endpoint: only the chapter is
        // remapped and the marker is kept.
        val toChapter = from.toModuleNative(bookNumber, chapter, 1, sourceVersificationId, moduleVersificationId)
        ChapterVerseValue.of(toChapter.chapterNumber, 999)
    } else {
        val to = from.toModuleNative(bookNumber, chapter, verse, sourceVersificationId, moduleVersificationId)
        ChapterVerseValue.of(to.chapterNumber, to.verseNumber)
    }
}

/**
 * Loads the articles of a commentary module that apply to one reference and composes them into
 * an HTML document, with an optional content-scale percentage ([contentScalePercentage]:
 * 100 = no zoom, see [ModuleHtmlDocumentComposer]).
 *
 * Keeps one [CommentaryModuleBookCache] (see [bookCache]) per commentary module ever opened.
 */
class CommentaryWindowLoader(
	private val commentaryRepository: CommentaryRepository,
	private val moduleDataSource: BibleModuleRepository,
	private val versificationCoordinator: VersificationCoordinator,
	private val htmlComposer: ModuleHtmlDocumentComposer,
	private val dispatcherProvider: DispatcherProvider,
	/**
	 * Resolves the book abbreviation shown for the Bible module, see [loadBookAbbreviation].
	 * A null resolver falls back to the module's own short name or title.
	 */
	private val bookAbbreviationResolver: BookAbbreviationResolver? = null,
) {
	/**
	 * One entry of [cachedModules]: the module's book cache plus the [Mutex] that serializes
	 * article selection on it, so loads of different modules do not contend.
	 */
	private class CachedModule(
		val cache: CommentaryModuleBookCache,
		val mutex: Mutex = Mutex(),
	)

	/**
	 * The cached per-module book caches — one entry per commentary module ever opened, never
	 * evicted. All access is guarded by [cachedModulesMutex].
	 */
	private val cachedModules = mutableMapOf<String, CachedModule>()
	private val cachedModulesMutex = Mutex()

	/**
	 * Runs on the IO dispatcher. An unknown commentary module gives isAvailable = false with empty
	 * HTML and zero articles; a known module gives isAvailable = true even when no article
	 * applies.
	 */
	suspend fun load(
		request: CommentaryWindowRequest,
		appearanceStyle: AppearanceStyle,
		useNightMode: Boolean,
		contentScalePercentage: Int = 100,
	): CommentaryWindowLoaded = withContext(dispatcherProvider.io) {
		/**
		 * Trimming keeps one cache key per module, so "ABC" and "ABC " share an entry.
		 */
		val moduleAbbreviation = request.moduleAbbreviation.trim()
		val bibleModuleAbbreviation = request.bibleModuleAbbreviation.trim()
		// Make sure the Bible module's versification data is prepared before it is used below.
		versificationCoordinator.ensureModulesPrepared(listOf(bibleModuleAbbreviation))
		// The reference, bound to the Bible module the host reader has open (not the commentary module).
		val position = request.reference.copy(moduleAbbreviation = bibleModuleAbbreviation)
		/**
		 * This is resolved before the module lookup so that even the unavailable result carries
		 * the book abbreviation.
		 */
		val bookAbbreviation = loadBookAbbreviation(bibleModuleAbbreviation, position.bookNumber)
		/**
		 * Returning here happens before cachedModule, so an unknown module never gets a cache
		 * entry.
		 */
		val moduleInfo = commentaryRepository.readModuleInfo(moduleAbbreviation) ?: return@withContext CommentaryWindowLoaded(
			moduleAbbreviation = moduleAbbreviation,
			bibleModuleAbbreviation = bibleModuleAbbreviation,
			bookAbbreviation = bookAbbreviation,
			showMode = request.showMode,
			documentHtml = "",
			htmlStyle = "",
			articleCount = 0,
			moduleAvailable = false,
		)

		/**
		 * The commentary's versification must be prepared before the conversions below refer to
		 * it.
		 */
		versificationCoordinator.ensureVersificationIdsPrepared(listOf(moduleInfo.versificationId))
		val biblePlaceVersificationId = versificationCoordinator.effectiveVersificationId(bibleModuleAbbreviation)
		// Re-anchor the reference onto the commentary module's own versification for article selection.
		val reanchored = versificationCoordinator.currentVersification.toModuleNative(
			position,
			sourceVersificationId = biblePlaceVersificationId,
			moduleVersificationId = moduleInfo.versificationId,
		)
		// A tapped hyperlink's own chapter and verse take precedence over the re-anchored reference.
		val hyperlink = request.hyperlink
		/**
		 * The book stays the re-anchored one. Only chapter and verse come from the hyperlink, and
		 * they are used without versification conversion.
		 */
		val reference = if (hyperlink != null) {
			reanchored.copy(
				chapterNumber = hyperlink.chapterNumberToShowAt(),
				verseNumber = hyperlink.verseNumberToShowAt(),
			)
		} else {
			reanchored
		}
		// The shown fragment's range, re-anchored onto the commentary module's own versification as well.
		val shownFragmentRange = request.shownFragmentRange?.toModuleNative(
			position.bookNumber,
			versificationCoordinator.currentVersification,
			biblePlaceVersificationId,
			moduleInfo.versificationId,
		)
		// Selection on one module's cache is serialized behind that module's own mutex.
		val cached = cachedModule(moduleAbbreviation)
		/**
		 * The module's lock covers only the selection. Converting, merging and composing below run
		 * unlocked, so concurrent loads of the same module overlap there.
		 */
		val applicable = cached.mutex.withLock {
			cached.cache.selectApplicable(
				reference,
				request.showMode,
				moduleInfo.versificationId,
				shownFragmentRange,
				hyperlink,
				request.tappedFootnoteMarker,
				moduleInfo.footnotes,
			)
		}
		// The selected articles are in the commentary module's native versification; bring them
		// back to the current one.
		val articles = CommentaryArticleVersification.toCurrent(
			articles = applicable,
			moduleVersificationId = moduleInfo.versificationId,
			currentVersification = versificationCoordinator.currentVersification,
			targetVersificationId = biblePlaceVersificationId,
		)
		val merged = CommentaryArticleBodyHtml.merge(articles, bookAbbreviation, moduleInfo.footnotes)
		/**
		 * A null merge result turns into an empty document through orEmpty, while isAvailable
		 * stays true.
		 */
		val documentHtml = merged?.let {
			// A balloon additionally gets a header line with the module abbreviation.
			val balloonBody = if (request.surface == ModuleHtmlDisplaySurface.BALLOON) {
				// The header's text color comes from the same theme and night mode as the
				// document, so it matches the composed page.
				CommentaryArticleBodyHtml.withBalloonAbbreviationHeader(
					merged.bodyHtml,
					moduleAbbreviation,
					ModuleHtmlThemeColors.fromAppearanceStyle(appearanceStyle, useNightMode).text,
				)
			} else {
				merged.bodyHtml
			}
			// The module's CSS is embedded here and is also returned separately as htmlStyle.
			htmlComposer.buildDocument(
				moduleAbbreviation = moduleAbbreviation,
				bodyHtml = balloonBody,
				htmlStyle = moduleInfo.common.htmlStyle,
				appearanceStyle = appearanceStyle,
				useNightMode = useNightMode,
				contentScalePercentage = contentScalePercentage,
				surface = request.surface,
			)
		}.orEmpty()

		CommentaryWindowLoaded(
			moduleAbbreviation = moduleAbbreviation,
			bibleModuleAbbreviation = bibleModuleAbbreviation,
			bookAbbreviation = bookAbbreviation,
			showMode = request.showMode,
			documentHtml = documentHtml,
			htmlStyle = moduleInfo.common.htmlStyle,
			articleCount = articles.size,
			moduleAvailable = true,
		)
	}

	/**
	 * Returns [abbreviation]'s cached entry, creating its [CommentaryModuleBookCache] on the first
	 * miss and reusing it for every later load of the same module. The table lock is held only for
	 * the lookup or insert.
	 */
	private suspend fun cachedModule(abbreviation: String): CachedModule =
		cachedModulesMutex.withLock {
			// The lookup and insert happen under the table lock, so two concurrent first loads of
			// one module create a single cache. The cache gets the versification that is current
			// at that first miss, and later loads reuse the entry as is.
			cachedModules.getOrPut(abbreviation) {
				CachedModule(
					commentaryRepository.bookCache(
						abbreviation = abbreviation,
						currentVersification = versificationCoordinator.currentVersification,
					),
				)
			}
		}

	/**
	 * The Bible module's own short name for [bookNumber], or its title when the short name is
	 * blank, or the bare book number when neither is available.
	 *
	 * When a [bookAbbreviationResolver] is present, that value is passed to it as the
	 * `moduleShortName` fallback and its result is returned; otherwise the value itself is returned.
	 */
	private suspend fun loadBookAbbreviation(bibleModuleAbbreviation: String, bookNumber: Int): String {
		// For example, book 10 with a blank short name and a null title yields "10", and so does a
		// book the module does not list.
		val moduleShortName = moduleDataSource.listBookDescriptors(bibleModuleAbbreviation)
			.firstOrNull { it.bookNumber == bookNumber }
			?.let { descriptor -> descriptor.shortName.ifBlank { descriptor.title } }
			?: bookNumber.toString()
		// A resolver that returns null falls back to moduleShortName as well.
		return bookAbbreviationResolver?.resolve(bibleModuleAbbreviation, bookNumber, moduleShortName)
			?: moduleShortName
	}
}
