package ua.fenvovan.mp.common.port

/** Reports English as the platform language. */
public object DefaultSystemLocaleProvider : SystemLocaleProvider {
    /**
     * Always "en", whatever the device's actual language is.
     */
    override fun platformLanguageCode(): String = "en"
}
