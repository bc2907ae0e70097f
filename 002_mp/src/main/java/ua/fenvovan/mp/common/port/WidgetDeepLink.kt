/*
 * Carries a widget tap's target verse into the app, either as a Payload object or as a
 * custom-scheme URI string. buildUri writes a payload into a query string, and parseUri reads it
 * back using the same keys and the same positivity checks. dispatch hands a valid payload to the
 * registered handler. When no handler is set, dispatch parks the payload in pending so the app can
 * collect it later through consumePending.
 */
package ua.fenvovan.mp.common.port

import ua.fenvovan.mp.domain.widget.WidgetReadingPlanItemRef

/**
 * Deep-link handoff from a widget tap to the app.
 */
object WidgetDeepLink {
    const val EXTRA_INSTANCE_ID = "ua.fenvovan.mp.widget.INSTANCE_ID"
    const val EXTRA_MODULE = "ua.fenvovan.mp.widget.MODULE"
    const val EXTRA_BOOK_NUMBER = "ua.fenvovan.mp.widget.BOOK_NUMBER"
    const val EXTRA_CHAPTER_NUMBER = "ua.fenvovan.mp.widget.CHAPTER_NUMBER"
    const val EXTRA_VERSE_NUMBER = "ua.fenvovan.mp.widget.VERSE_NUMBER"
    const val EXTRA_PROFILE_PATH = "ua.fenvovan.mp.widget.PROFILE_PATH"
    const val EXTRA_READING_PLAN = "ua.fenvovan.mp.widget.READING_PLAN"
    const val EXTRA_READING_PLAN_DAY = "ua.fenvovan.mp.widget.READING_PLAN_DAY"
    const val EXTRA_READING_PLAN_EVENING = "ua.fenvovan.mp.widget.READING_PLAN_EVENING"
    const val EXTRA_READING_PLAN_ITEM = "ua.fenvovan.mp.widget.READING_PLAN_ITEM"
    const val SCHEME = "mybiblemp"
    const val HOST = "widget"

    /**
     * Receiver for dispatched payloads; while it is null, dispatch stores the payload in pending
     * instead.
     */
    var handler: ((Payload) -> Unit)? = null

    /** Payload kept until a handler is available. */
    @Volatile
    var pending: Payload? = null
        /**
         * Only dispatch and consumePending write it, and a newer payload overwrites an unconsumed
         * one, so just the latest tap survives.
         */
        private set

    /**
     * Book, chapter and verse are kept positive by the checks in dispatch and parseUri; the two
     * optional fields are left out of the URI when absent.
     */
    data class Payload(
        val instanceId: String,
        val moduleAbbreviation: String,
        val bookNumber: Int,
        val chapterNumber: Int,
        val verseNumber: Int,
        val profilePath: String? = null,
        val readingPlanItem: WidgetReadingPlanItemRef? = null,
    )

    fun dispatch(payload: Payload) {
        /**
         * Invalid payloads are dropped silently, e.g. verse 0 or a blank instance id; an empty
         * module abbreviation still passes.
         */
        if (payload.instanceId.isBlank() || payload.bookNumber <= 0 || payload.chapterNumber <= 0 || payload.verseNumber <= 0) {
            return
        }
        /**
         * invoke returns non-null Unit when a handler exists, so the run branch is reached only
         * when handler is null.
         */
        handler?.invoke(payload) ?: run {
            pending = payload
        }
    }

    fun consumePending(): Payload? {
        // Hands back the parked payload once; a second call returns null until dispatch parks
        // another.
        val payload = pending
        pending = null
        return payload
    }

    fun parseUri(uri: String): Payload? {
        val trimmed = uri.trim()
        if (!trimmed.startsWith("$SCHEME://$HOST", ignoreCase = true)) return null
        val queryStart = trimmed.indexOf('?')
        if (queryStart < 0) return null
        val query = trimmed.substring(queryStart + 1)
        // Keys are lowercased and values decoded; a part without '=' gets an empty value, and for
        // repeated keys the last one wins.
        val params = query.split('&').associate { part ->
            val separator = part.indexOf('=')
            val key = if (separator >= 0) part.substring(0, separator) else part
            val value = if (separator >= 0) part.substring(separator + 1) else ""
            key.lowercase() to decode(value)
        }
        val instanceId = params["instance"].orEmpty()
        val moduleAbbreviation = params["module"].orEmpty()
        // book, chapter and verse are required; a missing or non-numeric value yields null.
        val bookNumber = params["book"]?.toIntOrNull() ?: return null
        val chapterNumber = params["chapter"]?.toIntOrNull() ?: return null
        val verseNumber = params["verse"]?.toIntOrNull() ?: return null
        if (instanceId.isBlank() || bookNumber <= 0 || chapterNumber <= 0 || verseNumber <= 0) return null
        // A missing or invalid plan parameter only drops the plan reference; the URI itself is
        // still accepted.
        val readingPlanItem = readingPlanItemRef(
            planAbbreviation = params["plan"],
            day = params["plan_day"]?.toIntOrNull(),
            evening = params["plan_evening"] == "1",
            item = params["plan_item"]?.toIntOrNull(),
        )
        return Payload(
            instanceId = instanceId,
            moduleAbbreviation = moduleAbbreviation,
            bookNumber = bookNumber,
            chapterNumber = chapterNumber,
            verseNumber = verseNumber,
            profilePath = params["profile"]?.takeIf { it.isNotBlank() },
            readingPlanItem = readingPlanItem,
        )
    }

    fun readingPlanItemRef(
        planAbbreviation: String?,
        day: Int?,
        evening: Boolean,
        item: Int?,
    ): WidgetReadingPlanItemRef? {
        val abbreviation = planAbbreviation?.trim().orEmpty()
        // e.g. day 3 with item 0 gives a reference, but day 0, item -1 or a blank abbreviation
        // gives null.
        if (abbreviation.isEmpty() || day == null || day <= 0 || item == null || item < 0) return null
        return WidgetReadingPlanItemRef(abbreviation, day, evening, item)
    }

    fun buildUri(payload: Payload): String = buildString {
        append("$SCHEME://$HOST")
        append("?instance=")
        append(encode(payload.instanceId))
        append("&module=")
        append(encode(payload.moduleAbbreviation))
        append("&book=")
        append(payload.bookNumber)
        append("&chapter=")
        append(payload.chapterNumber)
        append("&verse=")
        append(payload.verseNumber)
        payload.profilePath?.takeIf { it.isNotBlank() }?.let {
            append("&profile=")
            append(encode(it))
        }
        payload.readingPlanItem?.let {
            append("&plan=")
            append(encode(it.planAbbreviation))
            append("&plan_day=")
            append(it.day)
            append("&plan_evening=")
            // Written as 1 or 0, because parseUri treats only "1" as evening.
            append(if (it.evening) 1 else 0)
            append("&plan_item=")
            append(it.item)
        }
    }

    // Percent-encodes every UTF-8 byte outside the unreserved characters and '/'.
    private fun encode(value: String): String =
        value.encodeToByteArray().joinToString(separator = "") { byte ->
            when (val char = byte.toInt().toChar()) {
                in 'a'..'z', in 'A'..'Z', in '0'..'9', '-', '_', '.', '~', '/' -> char.toString()
                else -> "%" + byte.toUByte().toString(16).padStart(2, '0').uppercase()
            }
        }

    /**
     * Collects raw bytes and decodes them as UTF-8 at the end, so "%C3%A9" becomes one 'é'; '+'
     * becomes a space.
     */
    private fun decode(value: String): String {
        val bytes = ArrayList<Byte>()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // A '%' needs two following characters that parse as hex; otherwise it is kept
            // literally, e.g. "%zz" stays "%zz".
            if (char == '%' && index + 2 < value.length) {
                val decoded = value.substring(index + 1, index + 3).toIntOrNull(16)
                if (decoded != null) {
                    bytes += decoded.toByte()
                    index += 3
                    continue
                }
            }
            if (char == '+') bytes += ' '.code.toByte() else bytes += char.code.toByte()
            index += 1
        }
        // decodeToString replaces malformed UTF-8 sequences with the replacement character rather
        // than throwing.
        return bytes.toByteArray().decodeToString()
    }
}
