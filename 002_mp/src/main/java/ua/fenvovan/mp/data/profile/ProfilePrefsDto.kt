package ua.fenvovan.mp.data.profile

import ua.fenvovan.mp.domain.bible.versification.VersificationMode
import ua.fenvovan.mp.domain.bible.versification.canonicalizeVersificationId
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import ua.fenvovan.mp.data.profile.annotation.AnnotationProfilePrefsDto
import ua.fenvovan.mp.data.profile.appearance.AppearanceProfilePrefsDto
import ua.fenvovan.mp.data.profile.bible.BibleProfilePrefsDto
import ua.fenvovan.mp.data.profile.bookabbreviation.BookAbbreviationProfilePrefsDto
import ua.fenvovan.mp.data.profile.bookset.BookSetProfilePrefsDto
import ua.fenvovan.mp.data.profile.commentary.CommentaryProfilePrefsDto
import ua.fenvovan.mp.data.profile.crossreference.CrossReferenceProfilePrefsDto
import ua.fenvovan.mp.data.profile.dictionary.DictionaryProfilePrefsDto
import ua.fenvovan.mp.data.profile.memorize.MemorizeProfilePrefsDto
import ua.fenvovan.mp.data.profile.moduleselection.ModulesProfilePrefsDto
import ua.fenvovan.mp.data.profile.note.NoteProfilePrefsDto
import ua.fenvovan.mp.data.profile.readingplace.ReadingPlaceProfilePrefsDto
import ua.fenvovan.mp.data.profile.readingplan.ReadingPlanProfilePrefsDto
import ua.fenvovan.mp.data.profile.subheading.SubheadingProfilePrefsDto
import ua.fenvovan.mp.data.profile.tts.TtsProfilePrefsDto
import ua.fenvovan.mp.data.profile.workspace.ControlPanelPreferencesDto
import ua.fenvovan.mp.data.profile.workspace.WorkspaceProfilePrefsDto
import ua.fenvovan.mp.domain.profile.ProfilePrefs
import ua.fenvovan.mp.domain.profile.appearance.AppearanceProfileContent
import ua.fenvovan.mp.domain.profile.workspace.WorkspaceProfileContent

private const val LEGACY_NATIVE_PER_MODULE_NUMBERING = "native_per_module"

/**
 * Returns null for null, blank text or the native_per_module value. Otherwise it returns the
 * canonical id when canonicalizeVersificationId finds one, or else the raw text unchanged and
 * untrimmed. For example, "  " gives null, while an id the canonicalizer does not recognize passes
 * through as is.
 */
fun String?.toDomainProfileId(): String? =
    this?.takeIf { it.isNotBlank() && it != LEGACY_NATIVE_PER_MODULE_NUMBERING }
        ?.let { raw -> canonicalizeVersificationId(raw) ?: raw }

/**
 * Matching ignores case and surrounding spaces, and module_as_stored and module_versification are
 * accepted as second names for the first two modes. Unknown or null input falls back according to
 * whether an id is known: null with id "x" gives SAME_FOR_ALL, and null with no id gives
 * MODULE_KEEP_COMBINED.
 */
fun resolveVersificationMode(
    modeRaw: String?,
    versificationId: String?,
): VersificationMode =
    when (modeRaw?.trim()?.lowercase()) {
        "module_keep_combined", "module_as_stored" -> VersificationMode.MODULE_KEEP_COMBINED
        "module_split_combined", "module_versification" -> VersificationMode.MODULE_SPLIT_COMBINED
        "same_for_all" -> VersificationMode.SAME_FOR_ALL
        else -> if (versificationId != null) VersificationMode.SAME_FOR_ALL else VersificationMode.MODULE_KEEP_COMBINED
    }

/**
 * Each string here is matched by resolveVersificationMode, so every mode written this way reads
 * back as the same mode.
 */
fun VersificationMode.toDtoValue(): String =
    when (this) {
        VersificationMode.MODULE_KEEP_COMBINED -> "module_keep_combined"
        VersificationMode.MODULE_SPLIT_COMBINED -> "module_split_combined"
        VersificationMode.SAME_FOR_ALL -> "same_for_all"
    }

/**
 * Every field has a default, so keys missing from a document decode to empty sections or null;
 * fields without SerialName use the property name as the JSON key.
 */
@Serializable
data class ProfilePrefsDto(
    @SerialName("localization_language")
    val localizationLanguage: String? = null,
    @SerialName("book_sets")
    val bookSets: BookSetProfilePrefsDto = BookSetProfilePrefsDto(),
    val modules: ModulesProfilePrefsDto = ModulesProfilePrefsDto(),
    val workspace: WorkspaceProfilePrefsDto = WorkspaceProfilePrefsDto(),
    // Not written to the output while null.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val appearance: AppearanceProfilePrefsDto? = null,
    val bible: BibleProfilePrefsDto = BibleProfilePrefsDto(),
    val commentary: CommentaryProfilePrefsDto = CommentaryProfilePrefsDto(),
    val dictionary: DictionaryProfilePrefsDto = DictionaryProfilePrefsDto(),
    @SerialName("cross_reference")
    val crossReference: CrossReferenceProfilePrefsDto = CrossReferenceProfilePrefsDto(),
    val subheading: SubheadingProfilePrefsDto = SubheadingProfilePrefsDto(),
    val annotation: AnnotationProfilePrefsDto = AnnotationProfilePrefsDto(),
    val memorize: MemorizeProfilePrefsDto = MemorizeProfilePrefsDto(),
    val note: NoteProfilePrefsDto = NoteProfilePrefsDto(),
    @SerialName("reading_plan")
    val readingPlan: ReadingPlanProfilePrefsDto = ReadingPlanProfilePrefsDto(),
    @SerialName("reading_place")
    val readingPlace: ReadingPlaceProfilePrefsDto = ReadingPlaceProfilePrefsDto(),
    @SerialName("book_abbreviation")
    val bookAbbreviation: BookAbbreviationProfilePrefsDto = BookAbbreviationProfilePrefsDto(),
    val tts: TtsProfilePrefsDto = TtsProfilePrefsDto(),
    /****************** Backward compatibility ******************/
    @SerialName("primary_bible_module_abbreviation")
    @JsonNames("primary_bible_module_id")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyPrimaryBibleModuleAbbreviation: String? = null,
    @SerialName("versification_mode")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyVersificationMode: String? = null,
    @SerialName("versification_id")
    @JsonNames("reference_numbering_profile", "reference_numbering")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyVersificationId: String? = null,
    @SerialName("show_module_versification_where_differs")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyShowModuleVersificationWhereDiffers: Boolean? = null,
    @SerialName("control_panel")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyControlPanel: ControlPanelPreferencesDto? = null,
    @SerialName("showing_detailed_module_info_for_texts_in_different_modules")
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val legacyShowingDetailedModuleInfoForTextsInDifferentModules: Boolean? = null,
) {
    // The language is trimmed and an empty result becomes null. When the appearance block is
    // absent, appearance falls back to the default content flagged persisted = false.
    fun toDomain(): ProfilePrefs =
        ProfilePrefs.DEFAULT.copy(
            localizationLanguage = localizationLanguage
                ?.trim()
                ?.takeIf { it.isNotEmpty() },
            bookSets = bookSets.toDomain(),
            modules = modules.toDomain(),
            workspace = mergeWorkspaceFromLegacy(),
            appearance = appearance?.toDomain()
                ?: AppearanceProfileContent.DEFAULT.copy(persisted = false),
            // A non-null top-level legacy flag overrides the comparison
            // setting taken from the nested bible block.
            bible = ((bible.toDomain()).let { content ->
                val legacy = legacyShowingDetailedModuleInfoForTextsInDifferentModules
                // For example, a legacy flag of false with a nested value of true gives
                // showingModuleDescriptions = false.
                if (legacy == null) content
                else content.copy(
                    comparison = content.comparison.copy(
                        showingModuleDescriptions = legacy
                    )
                )
            }),
            commentary = commentary.toDomain(),
            dictionary = dictionary.toDomain(),
            crossReference = crossReference.toDomain(),
            subheading = subheading.toDomain(),
            annotation = annotation.toDomain(),
            memorize = memorize.toDomain(),
            note = note.toDomain(),
            readingPlan = readingPlan.toDomain(),
            readingPlace = readingPlace.toDomain(),
            bookAbbreviation = bookAbbreviation.toDomain(),
            tts = tts.toDomain(),
        )

    // Applies the top-level legacy fields over the nested workspace block.
    private fun mergeWorkspaceFromLegacy(): WorkspaceProfileContent {
        // The nested block converted on its own is the starting point, and it is the whole result
        // when no legacy field is present.
        val nested = workspace.toDomain()
        if (
            legacyPrimaryBibleModuleAbbreviation == null &&
            legacyVersificationMode == null &&
            legacyVersificationId == null &&
            legacyShowModuleVersificationWhereDiffers == null &&
            legacyControlPanel == null
        ) {
            return nested
        }

        // The legacy id is taken as raw input first, falling back to the nested block's raw id.
        val versificationIdRaw = legacyVersificationId ?: workspace.versificationId
        val migratedVersificationId = versificationIdRaw.toDomainProfileId()
        // The migrated legacy id is used only when the nested block had no id and a legacy one was
        // given; otherwise the nested domain id stands. For example, a nested null with a legacy
        // "native_per_module" migrates to null, so the nested id is used instead.
        val resolvedVersificationId =
            migratedVersificationId.takeIf {
                workspace.versificationId == null && legacyVersificationId != null
            } ?: nested.versificationId

        // resolvedVersificationId is passed so that a legacy mode string that is not recognized
        // still picks SAME_FOR_ALL when an id is known.
        val resolvedVersificationMode =
            legacyVersificationMode?.let { resolveVersificationMode(it, resolvedVersificationId) }
                ?: nested.versificationMode

        // The legacy module abbreviation fills in only when the nested one is blank; a non-blank
        // nested value always wins.
        val resolvedPrimaryBibleModuleAbbreviation =
            if (legacyPrimaryBibleModuleAbbreviation != null && nested.primaryBibleModuleAbbreviation.isBlank()) {
                legacyPrimaryBibleModuleAbbreviation
            } else {
                nested.primaryBibleModuleAbbreviation
            }

        return nested.copy(
            primaryBibleModuleAbbreviation = resolvedPrimaryBibleModuleAbbreviation,
            versificationMode = if (legacyVersificationMode != null) {
                resolvedVersificationMode
            } else {
                nested.versificationMode
            },
            versificationId = if (legacyVersificationId != null) {
                legacyVersificationId.toDomainProfileId()
            } else {
                nested.versificationId
            },
            showModuleVersificationWhereDiffers = legacyShowModuleVersificationWhereDiffers
                ?: nested.showModuleVersificationWhereDiffers,
            controlPanel = legacyControlPanel?.toDomain() ?: nested.controlPanel,
        )
    }

    companion object {
        fun from(domain: ProfilePrefs): ProfilePrefsDto =
            ProfilePrefsDto(
                localizationLanguage = domain.localizationLanguage
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() },
                bookSets = BookSetProfilePrefsDto.from(domain.bookSets),
                modules = ModulesProfilePrefsDto.from(domain.modules),
                workspace = WorkspaceProfilePrefsDto.from(domain.workspace),
                appearance = AppearanceProfilePrefsDto.from(domain.appearance),
                bible = BibleProfilePrefsDto.from(domain.bible),
                commentary = CommentaryProfilePrefsDto.from(domain.commentary),
                dictionary = DictionaryProfilePrefsDto.from(domain.dictionary),
                crossReference = CrossReferenceProfilePrefsDto.from(domain.crossReference),
                subheading = SubheadingProfilePrefsDto.from(domain.subheading),
                annotation = AnnotationProfilePrefsDto.from(domain.annotation),
                memorize = MemorizeProfilePrefsDto.from(domain.memorize),
                note = NoteProfilePrefsDto.from(domain.note),
                readingPlan = ReadingPlanProfilePrefsDto.from(domain.readingPlan),
                readingPlace = ReadingPlaceProfilePrefsDto.from(domain.readingPlace),
                bookAbbreviation = BookAbbreviationProfilePrefsDto.from(domain.bookAbbreviation),
                tts = TtsProfilePrefsDto.from(domain.tts),
            )
    }
}
