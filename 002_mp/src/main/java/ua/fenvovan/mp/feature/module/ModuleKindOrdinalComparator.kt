/*
 * Orders module kinds by their enum declaration order, earliest declared first.
 */
package ua.fenvovan.mp.feature.module

import ua.fenvovan.mp.domain.module.ModuleKind

internal class ModuleKindOrdinalComparator : Comparator<ModuleKind> {
    override fun compare(a: ModuleKind, b: ModuleKind): Int = compareValues(a.ordinal, b.ordinal)
}
