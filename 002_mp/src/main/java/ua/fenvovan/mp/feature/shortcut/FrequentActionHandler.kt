package ua.fenvovan.mp.feature.shortcut

import ua.fenvovan.mp.domain.shortcut.FrequentAction

/**
 * Runs one frequent action; false when it was refused or had nothing to act on.
 */
interface FrequentActionHandler {
    fun handle(action: FrequentAction): Boolean
}
