/*
 * Maps the standard_form_matching_type INFO setting to a matching mode, and converts each mode to
 * and from its INFO text and an integer lookup code. fromInfoValues falls back to
 * NORMALIZED_FORM_2 for missing, blank or unknown text, while fromInfoValue returns null in those
 * cases.
 */
package ua.fenvovan.mp.domain.dictionary

/**
 * Represents one FenvoVan dictionary module's INFO.standard_form_matching_type value.
 */
enum class DictionaryStandardFormMatchingType {
	EXACT,

	NORMALIZED_FORM_1,

	NORMALIZED_FORM_2;

	/**
	 * The codes do not follow declaration order, since EXACT is 3. fromLookupCode inverts them and
	 * sends any other code, such as 0, to NORMALIZED_FORM_2.
	 */
	val lookupCode: Int
		get() = when (this) {
			EXACT -> 3
			NORMALIZED_FORM_1 -> 1
			NORMALIZED_FORM_2 -> 2
		}

	val infoValue: String
		get() = when (this) {
			EXACT -> INFO_VALUE_EXACT
			NORMALIZED_FORM_1 -> INFO_VALUE_NORMALIZED_FORM_1
			NORMALIZED_FORM_2 -> INFO_VALUE_NORMALIZED_FORM_2
		}

	companion object {
		const val INFO_VALUE_EXACT = "exact"
		const val INFO_VALUE_NORMALIZED_FORM_1 = "normalized form 1"
		const val INFO_VALUE_NORMALIZED_FORM_2 = "normalized form 2"
		const val INFO_STANDARD_FORM_MATCHING_TYPE = "standard_form_matching_type"

		fun fromInfoValue(value: String): DictionaryStandardFormMatchingType? {
			val normalizedValue = value.trim()
			return if (normalizedValue.isEmpty()) {
				null
			} else {
				// The comparison is case-sensitive after trimming, so " exact " gives EXACT but
				// "Exact" gives null.
				entries.firstOrNull { it.infoValue == normalizedValue }
			}
		}

		fun fromInfoValues(values: Map<String, String?>): DictionaryStandardFormMatchingType {
			val rawValue = values[INFO_STANDARD_FORM_MATCHING_TYPE]?.trim().orEmpty()
			return if (rawValue.isEmpty()) NORMALIZED_FORM_2 else fromInfoValue(rawValue) ?: NORMALIZED_FORM_2
		}

		fun fromLookupCode(code: Int): DictionaryStandardFormMatchingType = when (code) {
			1 -> NORMALIZED_FORM_1
			3 -> EXACT
			else -> NORMALIZED_FORM_2
		}
	}
}
