/*
 * Maps each import kind to the string resource used as its title, using one when expression with
 * no else branch. Most kinds get a resource of their own, but some branches list several kinds, so
 * one title can stand for more than one kind. A title built from the result therefore can't always
 * tell kinds apart.
 */
package ua.fenvovan.mp.feature.importpath

import org.jetbrains.compose.resources.StringResource

import ua.fenvovan.mp.domain.importpath.ImportKind
import ua.fenvovan.mp.shared.generated.resources.Res
import ua.fenvovan.mp.shared.generated.resources.import_kind_abbreviations
import ua.fenvovan.mp.shared.generated.resources.import_kind_annotations
import ua.fenvovan.mp.shared.generated.resources.import_kind_bible_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_bundle_markers
import ua.fenvovan.mp.shared.generated.resources.import_kind_classic_bookmarks
import ua.fenvovan.mp.shared.generated.resources.import_kind_classic_settings
import ua.fenvovan.mp.shared.generated.resources.import_kind_classic_themes
import ua.fenvovan.mp.shared.generated.resources.import_kind_classic_word_enhancements
import ua.fenvovan.mp.shared.generated.resources.import_kind_commentary_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_cross_reference_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_custom_reading_plans
import ua.fenvovan.mp.shared.generated.resources.import_kind_devotion_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_dictionary_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_extra_module_registries
import ua.fenvovan.mp.shared.generated.resources.import_kind_fonts
import ua.fenvovan.mp.shared.generated.resources.import_kind_markup
import ua.fenvovan.mp.shared.generated.resources.import_kind_memorize
import ua.fenvovan.mp.shared.generated.resources.import_kind_notes
import ua.fenvovan.mp.shared.generated.resources.import_kind_profiles
import ua.fenvovan.mp.shared.generated.resources.import_kind_reading_plan_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_reading_plan_progress
import ua.fenvovan.mp.shared.generated.resources.import_kind_style_assets
import ua.fenvovan.mp.shared.generated.resources.import_kind_styles
import ua.fenvovan.mp.shared.generated.resources.import_kind_subheadings_modules
import ua.fenvovan.mp.shared.generated.resources.import_kind_tts_pronunciation
import ua.fenvovan.mp.shared.generated.resources.import_kind_unsupported
import ua.fenvovan.mp.shared.generated.resources.import_kind_user_cross_references
import ua.fenvovan.mp.shared.generated.resources.import_kind_versification

/**
 * The when has no else branch, so the compiler requires every ImportKind case to be listed. A new
 * kind won't build until it is mapped here, and no kind can fall through to a default title.
 */
fun ImportKind.titleResource(): StringResource =
    when (this) {
        // Each module kind has its own resource, so candidates of different module types get
        // different titles.
        ImportKind.BIBLE_MODULE -> Res.string.import_kind_bible_modules
        ImportKind.DICTIONARY_MODULE -> Res.string.import_kind_dictionary_modules
        ImportKind.COMMENTARY_MODULE -> Res.string.import_kind_commentary_modules
        ImportKind.CROSS_REFERENCE_MODULE -> Res.string.import_kind_cross_reference_modules
        ImportKind.SUBHEADINGS_MODULE -> Res.string.import_kind_subheadings_modules
        ImportKind.DEVOTION_MODULE -> Res.string.import_kind_devotion_modules
        ImportKind.READING_PLAN_MODULE -> Res.string.import_kind_reading_plan_modules
        ImportKind.CUSTOM_READING_PLAN -> Res.string.import_kind_custom_reading_plans
        ImportKind.READING_PLAN_PROGRESS -> Res.string.import_kind_reading_plan_progress
        ImportKind.VERSIFICATION_YAML -> Res.string.import_kind_versification
        ImportKind.BUNDLE_MARKER -> Res.string.import_kind_bundle_markers
        ImportKind.MARKUP -> Res.string.import_kind_markup
        ImportKind.USER_CROSS_REFERENCES -> Res.string.import_kind_user_cross_references
        // NOTES and NOTES_FOLDER_MARKER share one title, so text built from this result can't tell
        // them apart. The trailing comma lets another kind join this branch without touching the
        // arrow line.
        ImportKind.NOTES,
        ImportKind.NOTES_FOLDER_MARKER,
        -> Res.string.import_kind_notes
        ImportKind.ANNOTATIONS -> Res.string.import_kind_annotations
        ImportKind.MEMORIZE -> Res.string.import_kind_memorize
        // Kinds whose names carry the CLASSIC prefix each map to a separate resource, not to the
        // resource of their non-prefixed counterpart (for example, CLASSIC_THEME does not share
        // STYLE's title).
        ImportKind.CLASSIC_BOOKMARKS -> Res.string.import_kind_classic_bookmarks
        ImportKind.TTS_PRONUNCIATION -> Res.string.import_kind_tts_pronunciation
        ImportKind.CLASSIC_WORD_ENHANCEMENTS -> Res.string.import_kind_classic_word_enhancements
        ImportKind.STYLE -> Res.string.import_kind_styles
        ImportKind.CLASSIC_THEME -> Res.string.import_kind_classic_themes
        ImportKind.STYLE_ASSET -> Res.string.import_kind_style_assets
        ImportKind.FONT -> Res.string.import_kind_fonts
        // PROFILE and PROFILE_SNAPSHOT share the profiles title, just as the notes kinds share
        // theirs.
        ImportKind.PROFILE,
        ImportKind.PROFILE_SNAPSHOT,
        -> Res.string.import_kind_profiles
        ImportKind.CLASSIC_SETTINGS -> Res.string.import_kind_classic_settings
        ImportKind.ABBREVIATIONS -> Res.string.import_kind_abbreviations
        ImportKind.EXTRA_MODULE_REGISTRY -> Res.string.import_kind_extra_module_registries
        // OMITTED and UNSUPPORTED both resolve to the unsupported title. Giving either its own
        // wording means splitting this branch and adding a string resource.
        ImportKind.OMITTED,
        ImportKind.UNSUPPORTED,
        -> Res.string.import_kind_unsupported
    }
