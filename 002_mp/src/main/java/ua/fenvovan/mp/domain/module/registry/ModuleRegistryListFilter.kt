package ua.fenvovan.mp.domain.module.registry

/** How Module Management lists catalog rows by their hidden flag. */
enum class ModuleRegistryListFilter {
    /** Non-hidden rows only. */
    VISIBLE,

    /** Only hidden rows. */
    HIDDEN,

    /** No visibility filter. */
    ALL,
    ;

    /**
     * Keep these branches in step with sqlHiddenPredicate.
     */
    fun matches(hidden: Boolean): Boolean = when (this) {
        VISIBLE -> !hidden
        HIDDEN -> hidden
        ALL -> true
    }

    /** SQL `WHERE` fragment on the `hidden` column; `null` when this filter adds no predicate. */
    fun sqlHiddenPredicate(): String? = when (this) {
        // The hidden column is compared as the text '0' or '1'. For ALL, callers add no clause.
        VISIBLE -> "hidden = '0'"
        HIDDEN -> "hidden = '1'"
        ALL -> null
    }
}
