/*
 * Checks whether a module's words index is current and rebuilds it when it is not, reporting the
 * outcome as a result value. Cancellation is checked first, and a null invalidation reason means
 * the index is Ready without any build. Errors other than cancellation are logged, the temporary
 * cache files are deleted, and Failed is returned.
 */
package ua.fenvovan.mp.data.bible.search

import java.util.concurrent.CancellationException
import ua.fenvovan.mp.domain.storage.ModuleCacheSchema

// Подготавливает words-index для одного модуля: проверяет
// актуальность и при необходимости строит новый.
internal class BibleSearchWordsIndexEnsureRunner(
	private val isCancelled: () -> Boolean,
	private val owner: BibleSearchWordsIndex,
	private val moduleAbbreviation: String,
	private val onBuilding: (() -> Unit)?
) {
	suspend operator fun invoke(): BibleSearchWordsIndexEnsureResult {
		if (isCancelled()) return BibleSearchWordsIndexEnsureResult.Cancelled

		val invalidationReason = owner.invalidationReason(moduleAbbreviation) ?: return BibleSearchWordsIndexEnsureResult.Ready
		owner.logger?.log(invalidationReason)

		// Called only when a rebuild is about to start, never for an up-to-date index.
		onBuilding?.invoke()

		return try {
			owner.createWordsIndexCache(moduleAbbreviation, isCancelled)
		} catch (e: CancellationException) {
			// Назначение: при совместной работе с корутинами просто пробрасываем исключение.
			throw e
		} catch (e: Throwable) {
			val logMessage = "Failed to create search words index for $moduleAbbreviation: ${e.message ?: ""}"
			owner.logger?.log(logMessage)

			// Removes the partially written temporary cache so a failed build leaves no leftover
			// files.
			val tempPath = ModuleCacheSchema.bibleSearchWordsIndexTempCachePath(moduleAbbreviation)
			owner.deleteWordsIndexCacheFiles(tempPath)

			BibleSearchWordsIndexEnsureResult.Failed(logMessage)
		}
	}
}
