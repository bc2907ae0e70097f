package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowController

internal class BibleModuleStrongNumbersRef(private val receiver: WorkspaceBibleWindowController) : suspend (String) -> Boolean? {
	/**
	 * Suspending; the module abbreviation is forwarded unchanged to bibleModuleContainsStrongNumbers.
	 */
	override suspend fun invoke(moduleAbbreviation: String) = receiver.bibleModuleContainsStrongNumbers(moduleAbbreviation)
}
