package ua.fenvovan.mp.workspace.ui

import ua.fenvovan.mp.workspace.bible.WorkspaceBibleWindowController

internal class BibleModuleStrongNumbersRef(private val receiver: WorkspaceBibleWindowController) : suspend (String) -> Boolean? {
	/**
	 * Suspending; p1 is forwarded unchanged to bibleModuleContainsStrongNumbers.
	 */
	override suspend fun invoke(p1: String) = receiver.bibleModuleContainsStrongNumbers(p1)
}
