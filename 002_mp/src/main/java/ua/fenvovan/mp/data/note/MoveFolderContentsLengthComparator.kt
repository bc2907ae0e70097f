/*
 * Sorts strings by length, shortest first, so "a" comes before "a/b".
 */
package ua.fenvovan.mp.data.note

private class MoveFolderContentsLengthComparator : Comparator<String> {

    override fun compare(a: String, b: String) =
        compareValuesBy(a, b) { it.length }
}
