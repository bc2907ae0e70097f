package ua.fenvovan.mp.data.module.registry

/** Hosts with lower `priority` values come first; hosts without a priority come last. */
internal class HostPriorityComparator : Comparator<FenvoVanRegistryParser.HostDto> {
    /**
     * Int.MAX_VALUE replaces a missing priority, so an explicit Int.MAX_VALUE ties with it.
     */
    override fun compare(a: FenvoVanRegistryParser.HostDto, b: FenvoVanRegistryParser.HostDto): Int =
        (a.priority ?: Int.MAX_VALUE).compareTo(b.priority ?: Int.MAX_VALUE)
}
