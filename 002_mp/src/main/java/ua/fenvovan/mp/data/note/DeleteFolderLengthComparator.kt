package ua.fenvovan.mp.data.note

// Longest paths first, so nested entries come before their parents.
private class DeleteFolderLengthComparator : Comparator<String> {

    /**
     * Arguments are swapped, so length sorts descending; equal lengths tie.
     */
    override fun compare(a: String, b: String) =
        compareValuesBy(b, a) { it.length }
}
