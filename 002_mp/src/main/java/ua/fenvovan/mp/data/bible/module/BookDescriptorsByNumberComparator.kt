/*
 * Sorts book descriptors by ascending bookNumber, so lower-numbered books come before
 * higher-numbered ones.
 */
package ua.fenvovan.mp.data.bible.module

import ua.fenvovan.mp.domain.bible.module.BibleModuleBookDescriptor

private class BookDescriptorsByNumberComparator : Comparator<BibleModuleBookDescriptor> {

    override fun compare(first: BibleModuleBookDescriptor, second: BibleModuleBookDescriptor): Int =
        compareValues(first.bookNumber, second.bookNumber)
}
