package ua.fenvovan.mp.feature.dictionary.strongnumberusage

/**
 * Default content type for list items: no content type for any item.
 */
public object ItemsNoContentType : (@ParameterName(name = "item") Any?) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: @ParameterName(name = "item") Any?): Any? = null
}
