package ua.fenvovan.mp.common.port

public interface DateTimeFormatter {
    public fun format(timestamp: Long): String

    /**
     * Formats a stored ISO date or instant string for UI.
     */
    public fun formatStoredInstant(isoString: String): String

    /** Formats a bare `yyyy-MM-dd` date for dense UI. */
    public fun formatShortDate(isoDate: String): String

    /** Local calendar date in `yyyy-MM-dd`. */
    public fun currentLocalDateIso(): String
}
