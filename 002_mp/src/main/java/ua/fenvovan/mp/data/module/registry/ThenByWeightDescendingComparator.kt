package ua.fenvovan.mp.data.module.registry

/** Breaks ties of [previous] by `weight`, highest first; a missing weight counts as 0. */
internal class ThenByWeightDescendingComparator(
    private val previous: Comparator<FenvoVanRegistryParser.HostDto>,
) : Comparator<FenvoVanRegistryParser.HostDto> {
    override fun compare(a: FenvoVanRegistryParser.HostDto, b: FenvoVanRegistryParser.HostDto): Int {
        val base = previous.compare(a, b)
        if (base != 0) {
            return base
        }
        // The arguments are swapped for descending order, e.g. weights 5 and null sort 5 first.
        return (b.weight ?: 0).compareTo(a.weight ?: 0)
    }
}
